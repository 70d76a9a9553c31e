package com.tortatix.arc.securitytoken.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPreferencesTest {

    @Test
    public void eachOnceADayFlagHoldsForTheDayItWasSavedOnly() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AppPreferences.isMessageDealToday(app));
        AppPreferences.saveMessageDealTime(app);
        assertTrue(AppPreferences.isMessageDealToday(app));
        assertFalse(AppPreferences.isBgImageDealToday(app));

        // the next day: the stored date is yesterday's
        SharedPreferences sp = app.getSharedPreferences(AppPreferences.PREF_FILE_NAME, 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date());
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (today.equals(e.getValue())) {
                sp.edit().putString(e.getKey(), day.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L))).commit();
            }
        }
        assertFalse(AppPreferences.isMessageDealToday(app));

        AppPreferences.saveBgImageDealTime(app);
        assertTrue(AppPreferences.isBgImageDealToday(app));
        assertFalse(AppPreferences.isMessageDealToday(app));
    }
}
