/*
 * Drives the app's start-up flow screen by screen under Robolectric. Each activity is built from
 * the intent the previous one started, idled, recorded, and then polled until it starts the next
 * one. The loop ends at ActivityMain, or when no next intent appears within the polling limit. The
 * server URL reaches the app through a system property set before the first activity is built.
 */
package com.tortatix.arc.securitytoken;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.ui.common.ActivityGuide;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/**
 * The start command (README): {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * The host's part only: starts the stand-in server on loopback, points the app at it, launches
 * ActivitySplash as the launcher does, runs the main looper until ActivityMain shows, and for each
 * screen reached prints its texts and saves a screenshot as target/screens/N-Name.png. On the guide
 * it taps the start image of page 4, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start(0);
        // Set before any activity is built, so start-up code that reads securitytoken.server
        // already sees it.
        System.setProperty("securitytoken.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // The first intent is the package's launcher intent, so the first screen is the activity
        // the manifest declares as launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null; screen++) {
            // The class is loaded from the intent's component name, so each following screen is
            // exactly the one the previous activity asked for. setup drives it through create,
            // start, resume and into view.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            run(activity, 1);
            show(screen, activity);
            if (activity instanceof ActivityMain) {
                break;
            }
            // Index 3 is the fourth page, and ten 100 ms steps let the page change settle before
            // the click.
            if (activity instanceof ActivityGuide) {
                ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
                run(activity, 10);
                activity.findViewById(R.id.start).performClick();
            }
            // Cleared so the polling below only sees an activity started after this point. If none
            // starts, the outer loop's condition ends the run.
            intent = null;
            // up to 20 s of looper time; the splash's start-up work runs on a real thread
            for (int i = 0; i < 200 && intent == null; i++) {
                run(activity, 1);
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is taken only once.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        // Stopped after the last screen, whether that was ActivityMain or the polling ran out.
        server.stop();
    }

    /**
     * Each step moves the main looper's clock 100 ms forward and runs what is due. It then sleeps
     * 10 ms of real time so background threads can post their results.
     */
    private static void run(Activity activity, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + screen + ": " + name);
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size in pixels; at the xhdpi qualifier one
        // dp is two pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen number keeps each visit in its own file, for example 1-ActivitySplash.png.
        File file = new File("target/screens/" + screen + "-" + name + ".png");
        // target/screens is created on first use, relative to the directory the test runs in.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Only texts that are not empty and have some part on screen are printed, so clipped or
        // scrolled-out views are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
