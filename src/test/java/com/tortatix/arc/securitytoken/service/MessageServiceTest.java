/*
 * Runs MessageService through TestHost.runMessageService with alice stored as a bound account,
 * then reads MessageDao, broadcasts and preferences. The tests check that fetched messages are
 * stored and broadcast, that fetching happens once a day as ruled by the day flag, and that read
 * logs are uploaded on every run.
 */
package com.tortatix.arc.securitytoken.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageServiceTest {
    @Rule
    public final TestHost host = new TestHost();
    private Application app;
    private MessageDao dao;

    @Before
    public void bindAccount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dao = new MessageDao(app);
        // Parsed with the Expose-only Gson setup, as server data is, and stored so the service
        // runs with one bound account.
        Account alice = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"username\":\"alice\",\"userid\":\"10001\",\"mobile\":\"13800138001\"}", Account.class);
        new AccountDao(app).add(alice);
    }

    @Test
    public void fetchesNewMessagesStoresThemAndBroadcasts() throws Exception {
        TestHost.runMessageService(null);

        List<Message> messages = dao.queryAll();
        // Here the server yields two messages; the highest id becomes 2 and at least one of them
        // is unread.
        assertEquals(2, messages.size());
        assertEquals(2L, (long) dao.getMaxId());
        assertTrue(dao.hasUnread());
        boolean broadcast = false;
        // Robolectric records every broadcast sent; any one with ACTION_MESSAGE_UPDATE passes.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= MessageService.ACTION_MESSAGE_UPDATE.equals(intent.getAction());
        }
        assertTrue(broadcast);
        assertTrue(AppPreferences.isMessageDealToday(app));
    }

    @Test
    public void fetchesOnceADayButUploadsReadLogsOnEveryStart() throws Exception {
        TestHost.runMessageService(null);
        List<Message> rows = dao.queryAll();
        rows.get(0).setMarkedRead(true);
        // Only the local read mark is saved; its read log has not been uploaded yet.
        dao.markRead(rows.get(0));
        // one row gone and the highest id forgotten: only the day flag keeps the fetch away
        dao.remove(rows.get(1));
        app.getSharedPreferences("messge", 0).edit().clear().commit();

        TestHost.runMessageService(null);
        // Still one row, so no fetch happened; the read log was uploaded anyway and the row is
        // flagged as uploaded.
        assertEquals(1, dao.queryAll().size());
        assertTrue(dao.getUnuploadedReads().isEmpty());
        assertTrue(dao.queryAll().get(0).isUploadReadLog());

        // Clearing this file drops the day flag, so the next run fetches again and restores the
        // two messages.
        app.getSharedPreferences(AppPreferences.PREF_FILE_NAME, 0).edit().clear().commit();
        TestHost.runMessageService(null);
        assertEquals(2, dao.queryAll().size());
    }
}
