package com.tortatix.arc.securitytoken.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.bean.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountDaoTest {
    private final AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        dao.release();
    }

    /** an account as the login reply gives it */
    private static Account account(String name, String id, String mobile) {
        String json = "{\"username\":\"" + name + "\",\"userid\":\"" + id + "\",\"mobile\":\"" + mobile + "\",\"sn\":\"2400012345\"}";
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, Account.class);
    }

    private Account find(String userId) {
        for (Account a : dao.queryAll()) {
            if (a.getUserId().equals(userId)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void addQueryUpdateRemove() {
        Account alice = account("alice", "1001", "86-13800000000");
        dao.addAccounts(Arrays.asList(alice, account("bob", "1002", "852-91234567")));
        assertFalse("same user id twice", dao.add(account("alice2", "1001", "")));

        assertEquals(2, dao.queryAll().size());
        Account stored = find("1001");
        assertEquals("alice", stored.getUserName());
        assertEquals("13800000000", stored.getDisplayPhoneNumber());

        stored.setLocalNickName("work");
        stored.setLockState(true, 123L, 300L);
        assertTrue(dao.update(stored));
        Account reloaded = find("1001");
        assertEquals("work", reloaded.getLocalNickName());
        assertEquals(123L, reloaded.getLockStartTime());
        assertEquals(300L, reloaded.getLockDurationInSeconds());

        assertTrue(dao.remove(alice));
        assertFalse(dao.remove(alice));
        assertEquals(1, dao.queryAll().size());
        assertEquals(1, dao.deleteAll());
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void anInstallFromVersion1KeepsADigitOnlyTokenAsText() {
        // the database as version 1 left it, before the helper first opens it
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("local_db", 0, null);
        old.execSQL("CREATE TABLE account (userName VARCHAR, userId VARCHAR PRIMARY KEY, localNickName VARCHAR, phoneNumber VARCHAR)");
        old.setVersion(1);
        old.close();

        Account alice = account("alice", "1001", "86-13800000000");
        alice.setToken("0012345");
        assertTrue(dao.add(alice));
        assertEquals("0012345", find("1001").getToken());
    }
}
