/*
 * Setup helpers for the token-tab tests. reset pins the clock and reinitialises the image loader
 * for this test's application. bind stores what a completed binding leaves. start builds
 * ActivityMain and drains the main looper, and get reads a private field by reflection. Tests call
 * reset first, then bind when they need a bound token, then start, because the activity reads the
 * stored account and token when it is created.
 */
package com.tortatix.arc.securitytoken.ui.token;

import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** The token tab's part of these tests' setup (TestHost does the rest). */
final class TokenTab {
    /**
     * Set by reset and read by bind and the tests, so it is null until reset has run.
     */
    static Application app;

    static void reset() {
        app = RuntimeEnvironment.getApplication();
        // A fixed clock puts every run's token time windows at the same offsets.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        // ArcApplication's image loader, set up for this test's application
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
    }

    /** What a bind leaves: the account, the reply's token saved through TokenStorage, the tab on TokenFragment. */
    static void bind() {
        // With excludeFieldsWithoutExposeAnnotation, only the @Expose fields of Account and SNInfo
        // are filled from the JSON.
        Account alice = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"username\":\"alice\",\"userid\":\"10001\",\"mobile\":\"13800138001\"}", Account.class);
        new AccountDao(app).add(alice);
        SNInfo info = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"sn\":\"2400012345\",\"time\":" + (System.currentTimeMillis() - 3_000_000L)
                        + ",\"pass\":\"00112233445566778899aabbccddeeff\",\"rand\":\"0f1e2d3c4b5a69788796a5b4c3d2e1f0\"}",
                SNInfo.class);
        TokenStorage.save(app, info);
        // Clearing the first-temp-token flag makes the token tab open on TokenFragment.
        AppPreferences.setFirstTempToken(app, false);
    }

    static ActivityMain start() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }


    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
