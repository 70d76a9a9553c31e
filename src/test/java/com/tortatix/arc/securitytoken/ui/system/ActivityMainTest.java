/*
 * Checks how ActivityMain handles tabs and pages. Each footer tab keeps its own stack of pages,
 * and showPage pushes onto the current tab's stack. Back pops within a tab, and on a root page it
 * needs two presses to exit. start builds a fresh activity and idles, so the first tab's root page
 * is already on screen. select clicks a footer button, idles, and requires the new current page to
 * be visible.
 */
package com.tortatix.arc.securitytoken.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.View;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.account.BindAccountFragment;
import com.tortatix.arc.securitytoken.ui.setting.AboutUsFragment;
import com.tortatix.arc.securitytoken.ui.setting.SettingFragment;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private ActivityMain activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private BaseSystemFragment select(int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        BaseSystemFragment page = activity.getCurrentPage();
        assertTrue(page.isVisible());
        // The page is returned so tests can compare instances by identity across tab switches.
        return page;
    }

    @Test
    public void eachTabShowsItsRootPageAndKeepsItsStack() {
        // Without a bound token the first tab's root is TempTokenFragment.
        assertTrue(activity.getCurrentPage() instanceof TempTokenFragment);
        assertTrue(select(R.id.account_btn) instanceof BindAccountFragment);
        BaseSystemFragment setting = select(R.id.setting_btn);
        assertTrue(setting instanceof SettingFragment);

        // showPage pushes AboutUsFragment onto the settings tab's stack, leaving SettingFragment
        // underneath and no longer showing.
        activity.showPage(AboutUsFragment.class);
        ShadowLooper.idleMainLooper();
        BaseSystemFragment about = activity.getCurrentPage();
        assertTrue(about instanceof AboutUsFragment);
        assertFalse(setting.isShowing());

        // Switching tabs hides the settings stack's top page; switching back returns that same
        // instance rather than the tab's root.
        assertTrue(select(R.id.token_btn) instanceof TempTokenFragment);
        assertFalse(about.isVisible());
        assertSame(about, select(R.id.setting_btn));

        // Back pops AboutUsFragment and shows the SettingFragment instance kept below it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(setting, activity.getCurrentPage());
        assertTrue(setting.isVisible());
    }

    @Test
    public void aPlainContentViewGoesIntoTheContentArea() {
        View view = new View(activity);
        // A plain view passed to setContentView is placed inside sys_content rather than replacing
        // the activity's layout.
        activity.setContentView(view);
        assertSame(activity.findViewById(R.id.sys_content), view.getParent());
    }

    @Test
    public void removingAboveAPageTheTabLacksEmptiesIt() {
        FragmentSysFooter.TabStack tab = activity.getFooter().getTab(FragmentSysFooter.TabId.SettingFragment);
        // Removing above a class that is not on the stack empties the whole stack.
        tab.removeAbove(AboutUsFragment.class);
        assertTrue(tab.isEmpty());
    }

    @Test
    public void theTokenTabShowsTheTokenOnceOneIsBound() {
        // With the first-temp-token flag cleared, a newly built activity opens the token tab on
        // TokenFragment.
        AppPreferences.setFirstTempToken(activity, false);
        ActivityMain bound = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(bound.getCurrentPage() instanceof TokenFragment);
    }

    @Test
    public void backOnARootPageToastsOnceAndExitsTheSecondTime() {
        // The first back on a root page only shows the exit tip; the second kills the process and
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressOneMoreToExitTips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
    }
}
