/*
 * Robolectric tests of how ActivityGestureVerify stacks its pages. Pages are pushed with
 * startFragment, and the main looper is idled after each step so the fragment transactions commit
 * before the fragment manager is searched by tag. After onAccountVerified, the tests scan every
 * text on the lower page's view tree to see which account it now shows.
 */
package com.tortatix.arc.securitytoken.ui.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.ui.account.VerifyAccountFragment;
import com.tortatix.arc.securitytoken.ui.setting.GestureVerifyFragment;
import com.tortatix.arc.securitytoken.ui.setting.ResetGestureByVerifyCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityGestureVerifyTest {

    /**
     * Builds the arguments both pushed pages take: an Account parsed by Gson from JSON under
     * "key_account", plus the int 2 under "verify_gesture_todo_what". Only the mobile differs
     * between calls, so a test can tell whose account a page ends up showing.
     */
    private static Bundle accountBundle(String mobile) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_account", new Gson().fromJson(
                "{\"username\":\"alice\",\"userid\":\"10001\",\"mobile\":\"" + mobile + "\"}", Account.class));
        bundle.putInt("verify_gesture_todo_what", 2);
        return bundle;
    }

    /**
     * Joins, depth first, the text of every TextView in the tree under view. Other views add "",
     * and a leaf stops the recursion because the loop condition fails at once. The result serves
     * as both the searched string and the assertion message.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The account page on the lock screen, once verified, goes and hands its account to the page below. */
    @Test
    public void aVerifiedAccountReturnsToThePageBelowWithItsAccount() {
        ActivityGestureVerify activity = Robolectric.buildActivity(ActivityGestureVerify.class).setup().get();
        // The lower page is started with 138… and the upper one with 139…. After verification the
        // upper page is gone, and the lower page must show 139, not its own 138.
        activity.startFragment(ResetGestureByVerifyCodeFragment.class, accountBundle("13800138001"));
        activity.startFragment(VerifyAccountFragment.class, accountBundle("13900139002"));
        ShadowLooper.idleMainLooper();

        activity.onAccountVerified();
        ShadowLooper.idleMainLooper();
        // Fragments are tagged with their class's canonical name, so each class is found under a
        // single tag.
        assertNull(activity.getFragmentManager().findFragmentByTag(VerifyAccountFragment.class.getCanonicalName()));
        View reset = activity.getFragmentManager()
                .findFragmentByTag(ResetGestureByVerifyCodeFragment.class.getCanonicalName()).getView();
        assertTrue(texts(reset), texts(reset).contains("139"));
    }

    /** The title back leaves the first page, and a page it left gets no account meant for the page below. */
    @Test
    public void theTitleBackKeepsTheFirstPageAndTheAccountGoesBelow() {
        ActivityGestureVerify activity = Robolectric.buildActivity(ActivityGestureVerify.class).setup().get();
        // Pressing back on the first page leaves GestureVerifyFragment in place and visible.
        activity.onBackClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentByTag(GestureVerifyFragment.class.getCanonicalName()).isVisible());

        activity.startFragment(ResetGestureByVerifyCodeFragment.class, accountBundle("13800138001"));
        activity.startFragment(VerifyAccountFragment.class, accountBundle("13700137003"));
        ShadowLooper.idleMainLooper();
        // Back removes the verifying page that was started with 137…. A new one with 139… then
        // takes its place above the reset page.
        activity.onBackClick();
        activity.startFragment(VerifyAccountFragment.class, accountBundle("13900139002"));
        ShadowLooper.idleMainLooper();
        activity.onAccountVerified();
        ShadowLooper.idleMainLooper();
        View reset = activity.getFragmentManager()
                .findFragmentByTag(ResetGestureByVerifyCodeFragment.class.getCanonicalName()).getView();
        // Only the account of the page that was verified, 139…, is expected on the lower page.
        assertTrue(texts(reset), texts(reset).contains("139"));
    }
}
