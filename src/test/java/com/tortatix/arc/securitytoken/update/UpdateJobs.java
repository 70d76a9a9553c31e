package com.tortatix.arc.securitytoken.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The self-update jobs' part of the setup: the host's part (running the services the app starts) played by hand. */
final class UpdateJobs {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> controller;

    UpdateJobs() {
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
        return (Boolean) TestHost.get(UpgradeManager.class, "checking");
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
