package com.tortatix.arc.securitytoken.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The gesture settings' defaults and reset, the product-name cache beside them, and FileUtils' sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureSettingsTest {

    @Test
    public void resetClearsTheLockAndRestoresTheCountButKeepsProductNames() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, GestureSettings.getGestureTryTimes(context));
        GestureSettings.setGestureLockStartup(context, true);
        GestureSettings.setGestureKey(context, "key");
        GestureSettings.setGestureLockTime(context, "1");
        GestureSettings.setGestureErrorTime(context, "2");
        GestureSettings.setGestureTryTimes(context, 0);
        GestureSettings.cacheProductName(context, " 12 ", "Arc");

        GestureSettings.resetGestureSettings(context);
        assertFalse(GestureSettings.isGestureLockStartup(context));
        assertEquals("", GestureSettings.getGestureKey(context));
        assertEquals("", GestureSettings.getGestureLockTime(context));
        assertEquals("", GestureSettings.getGestureErrorTime(context));
        assertEquals(4, GestureSettings.getGestureTryTimes(context));
        assertEquals("Arc", GestureSettings.getCachedProductName(context, "12"));
        assertNull(GestureSettings.getCachedProductName(context, "13"));
    }

    @Test
    public void sizesAreFormattedInBinaryUnits() {
        assertEquals("1023B", FileUtils.formatSize(1023));
        assertEquals("1.00KB", FileUtils.formatSize(1024));
        assertEquals("1.50KB", FileUtils.formatSize(1536));
        assertEquals("1.00MB", FileUtils.formatSize(1024 * 1024));
        assertEquals("2.00GB", FileUtils.formatSize(2L << 30));
        assertEquals("2048.00GB", FileUtils.formatSize(2L << 40));
    }
}
