package com.tortatix.arc.securitytoken.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tortatix.arc.securitytoken.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.tortatix.arc.securitytoken")
public class TokenStorageTest {
    private static final long TIME = 1_699_000_000_000L;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestHost.reset();
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PrefKeys.prefsName(), 0);
    }

    @Test
    public void storedTokenHidesSecretsAndLoadsBack() throws Exception {
        assertTrue(TokenStorage.save(context, TokenManagerTest.bindReply(TIME)));
        ByteBuf key = TokenStorage.buildKeyBuffer(context);

        Map<String, ?> stored = prefs().getAll();
        assertEquals(5, stored.size());
        for (Object value : stored.values()) {
            String text = String.valueOf(value).toLowerCase();
            for (String secret : new String[]{TokenManagerTest.SN, TokenManagerTest.PASS,
                    TokenManagerTest.RAND, "" + TIME, "" + TIME / 1000}) {
                assertFalse(text + " holds " + secret, text.contains(secret));
            }
        }

        TestHost.reset();
        assertTrue(TokenStorage.hasToken(context));
        assertEquals(TokenManagerTest.SN, TokenStorage.getSerialNumber(context));
        assertEquals(TIME, TokenStorage.getExpireTime(context));
        assertEquals(key, TokenStorage.buildKeyBuffer(context));
    }

    @Test
    public void clearRemovesTokenAndSyncTime() throws Exception {
        TokenStorage.save(context, TokenManagerTest.bindReply(TIME));
        TokenStorage.saveTimeOffset(context, ShadowSystem.currentTimeMillis());
        assertTrue(TokenStorage.clear(context));

        assertTrue(prefs().getAll().isEmpty());
        assertFalse(TokenStorage.hasToken(context));
        assertNull(TokenStorage.getSerialNumber(context));
        assertEquals(0, TokenStorage.getExpireTime(context));
        assertNull(TokenStorage.buildKeyBuffer(context));
        assertEquals(0, TokenStorage.getLastSyncTime(context));
        // no offset left: local time again
        assertEquals(ShadowSystem.currentTimeMillis(), TokenStorage.getElapsedTime(context));
    }

    @Test
    public void legacyPlainStorageIsMigratedOnce() throws Exception {
        prefs().edit()
                .putString(PrefKeys.snKey(), TokenManagerTest.SN)
                .putString(PrefKeys.passKey(), TokenManagerTest.PASS)
                .putString(PrefKeys.randKey(), TokenManagerTest.RAND)
                .putLong(PrefKeys.timeKey(), TIME)
                .commit();
        CoreInitializer.initialize(context);
        CoreInitializer.initialize(context);

        assertEquals(TokenManagerTest.SN, TokenStorage.getSerialNumber(context));
        assertEquals(TIME, TokenStorage.getExpireTime(context));
        assertFalse(prefs().getString(PrefKeys.passKey(), "").contains(TokenManagerTest.PASS));
    }
}
