/*
 * Exercises the settings rows other than the start-up lock. Each test opens ActivityMain on the
 * settings tab, clicks a row through SettingsApp.click, and checks stored values, toasts, the
 * clipboard and started intents. open must run first in every test, because it sets main, which
 * text and toasted both read. text returns a TextView's shown string, and toasted compares the
 * latest toast with a string resource. Work that finishes after the click is checked with await or
 * idle rather than read at once.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import static com.tortatix.arc.securitytoken.ui.setting.SettingsApp.click;
import static com.tortatix.arc.securitytoken.TestHost.await;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.StoragePaths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The settings rows besides the start-up lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {
    @Rule
    public final TestHost host = new TestHost(SettingsApp.SEED);
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        SettingsApp.start();
    }

    /**
     * Assigns main, which every other helper dereferences, so each test calls this before text or
     * toasted.
     */
    private void open() {
        main = SettingsApp.main();
        click(main, R.id.setting_btn);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so a matching toast followed by any other one reads as
     * false.
     */
    private boolean toasted(int id) {
        return main.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeCorrectionSavesTheOffsetAndShowsTheTime() throws Exception {
        open();
        // A fresh install has sync time 0, so the wait below can tell when the correction row has
        // stored a real value.
        assertEquals(0, TokenStorage.getLastSyncTime(main));
        click(main, R.id.correctTimeLayoutItem);
        await(() -> TokenStorage.getLastSyncTime(main) != 0);
        assertTrue(toasted(R.string.timeCorrectSuccess));
        // Formatting hasCorrect with an empty argument yields its fixed text, so this checks the
        // label without depending on the time shown.
        assertTrue(text(R.id.timeCorrectTextView).startsWith(main.getString(R.string.hasCorrect, "")));
    }

    @Test
    public void cacheShowsItsSizeAndClearEmptiesImagesAndReadMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File images = new File(StoragePaths.getImageDir(app));
        images.mkdirs();
        // 1536 bytes is 1.5 × 1024, which the cache row shows as "1.50KB", the value awaited after
        // opening.
        Files.write(new File(images, "a.png").toPath(), new byte[1536]);
        MessageDao messages = new MessageDao(app);
        Message read = new Message();
        // A stored message marked read is what clearing the cache must delete, together with the
        // image directory.
        read.setId(7);
        read.setUploadReadLog(true);
        messages.addMessage(read);
        messages.markRead(read);

        open();
        // The size is computed after the page opens, so the label is polled rather than read once.
        await(() -> "1.50KB".equals(text(R.id.cacheSizeTextView)));
        click(main, R.id.clearCacheItem);
        await(() -> toasted(R.string.clearCacheSuccessTips));
        assertEquals("", text(R.id.cacheSizeTextView));
        assertFalse(images.exists());
        assertTrue(messages.queryAll().isEmpty());
    }

    @Test
    public void wifiOnlyImagesSwitchIsStored() {
        open();
        boolean before = AppPreferences.isWifiLoadImageOpen(main);
        View slip = main.findViewById(R.id.settingWifiDownloadImageSlipSwitch);
        long t = SystemClock.uptimeMillis();
        // The switch is dragged from the side matching its current state to the other side, one
        // pixel in from each edge; when it is off, that is from x=1 to width-1, which should turn
        // it on.
        float from = before ? slip.getWidth() - 1 : 1;
        float to = before ? 1 : slip.getWidth() - 1;
        slip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 1, 0));
        // The up comes 50 ms after the down at the same y, so the two events form a single drag.
        slip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 1, 0));
        idle();
        assertEquals(!before, AppPreferences.isWifiLoadImageOpen(main));
        // The toast depends on direction: turning the switch off shows the close tip, and turning
        // it on shows the open tip.
        assertTrue(toasted(before ? R.string.closeWifiLoadImageTips : R.string.openWifiLoadImageTips));
    }

    @Test
    public void helpContactAndAbout() {
        open();
        BaseSystemFragment help = click(main, R.id.helpInfoItem);
        assertTrue(help instanceof FragmentWebView);
        WebView web = (WebView) help.getView().findViewById(R.id.contentWebView);
        // Help opens a FragmentWebView whose WebView loaded the help-list URL resource; going back
        // returns to settings so the next rows can be clicked.
        assertEquals(main.getString(R.string.helpInfoListUrl), shadowOf(web).getLastLoadedUrl());
        main.onBackPressed();
        idle();

        click(main, R.id.contactServiceItem);
        // Contact service starts an ACTION_VIEW intent with a tel: URI built from the service
        // number resource, which leaves the dialling to the user.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.serviceTel), dial.getDataString());

        assertTrue(click(main, R.id.aboutUsItem) instanceof AboutUsFragment);
        // The about page's version label contains the build's VERSION_NAME.
        assertTrue(text(R.id.aboutUsAppVersion).contains(com.tortatix.arc.securitytoken.BuildConfig.VERSION_NAME));
        // This row copies the group number resource to the clipboard as the first clip item; the
        // next row starts an activity for the page URL resource.
        click(main, R.id.qqGroupLayout);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.getString(R.string.officalQqGroupNumber), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(main, R.id.weiboLayout);
        assertEquals(main.getString(R.string.officalWeiboPageUrl), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
