/*
 * Tests AdImageLoader.loadImage with a real Universal Image Loader, BackgroundImageDao and the
 * TestHost server. load() waits for the callback and returns its Bitmap, which may be null. Tests
 * that first call saveBgImageDealTime keep that day's server request from adding rows, so the rows
 * and the picture shown come only from entries the test adds. The cases covered are time-window
 * selection, dropping ended entries, once-a-day fetching and the Wi-Fi-only switch.
 */
package com.tortatix.arc.securitytoken.service;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.TestHost;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tortatix.arc.securitytoken.bean.BackgroundImage;
import com.tortatix.arc.securitytoken.database.BackgroundImageDao;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdImageLoaderTest {
    @Rule
    public final TestHost host = new TestHost();
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private BackgroundImageDao dao;
    private String picture;

    @Before
    public void setUp() throws Exception {
        // The nanoTime query gives each test its own picture URL, so the image loader cannot
        // answer from a copy cached under another test's URL.
        picture = host.server.url() + "/files/background.png?test=" + System.nanoTime();
        app = RuntimeEnvironment.getApplication();
        dao = new BackgroundImageDao(app);
        // ArcApplication's part: the image loader set up for this test's application
        if (ImageLoader.getInstance().isInited()) {
            // The loader is a process-wide singleton. It is destroyed first so that init binds it
            // to this test's Application and configuration instead of an earlier test's.
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
    }

    /** Loads the background and runs until the callback has been called. */
    private Bitmap load() throws Exception {
        final Bitmap[] loaded = new Bitmap[1];
        // Kept apart from the bitmap because a null bitmap is a valid answer; only the flag tells
        // that the callback ran.
        final boolean[] called = new boolean[1];
        AdImageLoader.loadImage(app, new AdImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
                called[0] = true;
            }
        });
        // TestHost.await polls this condition until it turns true.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return called[0];
            }
        });
        return loaded[0];
    }

    private BackgroundImage image(long start, long end) {
        // HH is the 24-hour field, the clock the next test shows the server's times use.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String json = "{\"start\":\"" + format.format(new Date(start)) + "\",\"end\":\""
                + format.format(new Date(end)) + "\",\"picUrl\":\"" + picture + "\"}";
        // Goes through the same Expose-only Gson setup as the server's data, so only the start,
        // end and picUrl keys are read.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, BackgroundImage.class);
    }

    @Test
    public void theServersTimesAreOnA24HourClock() {
        BackgroundImage noon = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"start\":\"20261215120000\",\"end\":\"20261215173000\"}", BackgroundImage.class);
        // 17:30 read back as hour 17 shows that end times are parsed on a 24-hour clock.
        assertEquals(12, noon.getStartTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(17, noon.getEndTime().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void showsTheServersPictureAndAsksTheServerOnceADay() throws Exception {
        // With no deal time saved, the first load asks the server. The server returns one entry,
        // which is stored and shown.
        assertNotNull(load());
        assertEquals(1, dao.queryAll().size());

        dao.deleteAll();
        // Same day, so the server is not asked again: with the rows deleted there is nothing to
        // show and nothing is stored.
        assertNull(load());
        assertEquals(0, dao.queryAll().size());
    }

    @Test
    public void showsOnlyAPictureWhoseTimeHoldsNowAndDropsEndedOnes() throws Exception {
        AppPreferences.saveBgImageDealTime(app);
        long now = System.currentTimeMillis();
        // One window ended two days ago and the other starts in two days, so neither covers now.
        dao.add(image(now - 3 * DAY, now - 2 * DAY));
        dao.add(image(now + 2 * DAY, now + 3 * DAY));
        assertNull(load());
        // The ended entry is deleted and the future one is kept.
        assertEquals(1, dao.queryAll().size());

        // This window, from two days back to two days ahead, covers now, so its picture is shown
        // and the future entry stays.
        dao.add(image(now - 2 * DAY, now + 2 * DAY));
        assertNotNull(load());
        assertEquals(2, dao.queryAll().size());
    }

    @Test
    public void theWifiOnlySwitchKeepsANewPictureForWifi() throws Exception {
        AppPreferences.saveBgImageDealTime(app);
        AppPreferences.setWifiLoadImageOpen(app, true);
        long now = System.currentTimeMillis();
        dao.add(image(now - 2 * DAY, now + 2 * DAY));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a mobile connection with the Wi-Fi-only switch on, the current picture is not loaded.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(load());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNotNull(load());
    }
}
