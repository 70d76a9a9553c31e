package com.tortatix.arc.securitytoken.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.DownloadGuard;
import com.tortatix.arc.securitytoken.util.ToastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/**
 * The self-update jobs' shared setup: a fresh stand-in server per test, the app pointed at it, and
 * the host's part (running the services the app starts) played by hand.
 */
final class UpdateJobs {
    final StandInServer server;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> controller;

    UpdateJobs() throws Exception {
        server = new StandInServer().start(0);
        System.setProperty("securitytoken.server", server.url());
        // singletons that outlive a test: built afresh for this application and server
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, DownloadGuard.class, ToastManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field checking = UpgradeManager.class.getDeclaredField("checking");
        checking.setAccessible(true);
        checking.set(null, false);
        app.getSharedPreferences("upgrade", 0).edit().clear().commit();
    }

    ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    /**
     * Runs the next check or download the app asked UpgradeService for, as the system would (other
     * services, and stops meant for service instances these tests do not keep, are skipped).
     */
    void runService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!UpgradeService.class.getName().equals(intent.getComponent().getClassName())
                || intent.getIntExtra(UpgradeManager.KEY_ACTION, 0) == UpgradeManager.ACTION_STOP);
        Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
    }

    /** UpgradeManager's flag: a check or download is under way */
    static boolean checking() throws Exception {
        Field checking = UpgradeManager.class.getDeclaredField("checking");
        checking.setAccessible(true);
        return checking.getBoolean(null);
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
