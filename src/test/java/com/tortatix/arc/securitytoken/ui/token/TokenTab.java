package com.tortatix.arc.securitytoken.ui.token;

import com.google.gson.GsonBuilder;
import com.nineoldandroids.animation.ValueAnimator;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TimerManager;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.service.MessageService;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import android.app.Application;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.server.StandInServer;

/** The token tab's setup for these tests: one stand-in server, singletons built afresh per test. */
final class TokenTab {
    private static StandInServer server;

    static Application app;

    static synchronized void reset() throws Exception {
        if (server == null) {
            server = new StandInServer().start(0);
        }
        System.setProperty("securitytoken.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // the clock is set back for each test: animations left by an earlier test would stall
        ValueAnimator.clearAllAnimations();
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        OpenHelperManager.setHelper(null);
        Object timer = get(TimerManager.class, "timer");
        if (timer != null) {
            ((CountDownTimer) timer).cancel();
        }
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, NetController.class, TokenManager.class,
                TimerManager.class}) {
            set(c, "instance", null);
        }
        set(TimerManager.class, "timer", null);
        set(TokenStorage.class, "cachedInfo", null);
        // ArcApplication's image loader, set up for this test's application
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
    }

    /** What a bind leaves: the account, the reply's token saved through TokenStorage, the tab on TokenFragment. */
    static void bind() {
        Account alice = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"username\":\"alice\",\"userid\":\"10001\",\"mobile\":\"13800138001\"}", Account.class);
        new AccountDao(app).add(alice);
        SNInfo info = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"sn\":\"2400012345\",\"time\":" + (System.currentTimeMillis() - 3_000_000L)
                        + ",\"pass\":\"00112233445566778899aabbccddeeff\",\"rand\":\"0f1e2d3c4b5a69788796a5b4c3d2e1f0\"}",
                SNInfo.class);
        TokenStorage.save(app, info);
        AppPreferences.setFirstTempToken(app, false);
    }

    static ActivityMain start() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The system's part: runs the service the page started until it stops itself. */
    static void runService(Intent intent) throws Exception {
        ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class, intent).create();
        controller.startCommand(0, 1);
        final MessageService service = controller.get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
