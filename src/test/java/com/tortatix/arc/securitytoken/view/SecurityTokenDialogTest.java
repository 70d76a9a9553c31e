/*
 * Shows SecurityTokenDialog of each type in a Robolectric activity, clicks one button and checks
 * that exactly one matching listener call arrived and that the dialog left the fragment manager.
 * clickAndCheck runs the whole round for one type and button. buttonsReachTheListener calls it
 * three times on the same activity, so each round must remove its dialog before the next one is
 * shown under the same "dialog" tag.
 */
package com.tortatix.arc.securitytoken.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Each of SecurityTokenDialog's buttons closes it and reaches the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityTokenDialogTest {

    /**
     * Shared by all rounds and cleared just before each click, so only that click's calls are
     * compared; a doubled or stray call shows up as a mismatch such as "[confirm, confirm]".
     */
    private final List<String> calls = new ArrayList<>();

    private void clickAndCheck(Activity activity, SecurityTokenDialog.TypeOfDialog type, int buttonId,
                               String expected) {
        SecurityTokenDialog dialog = SecurityTokenDialog.newInstance("tip", "content", type);
        dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        dialog.show(activity.getFragmentManager(), "dialog");
        // Runs the pending fragment transaction from show, so getView below returns the inflated
        // layout rather than null.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        assertEquals("content", ((TextView) root.findViewById(R.id.content_textview)).getText().toString());
        // The two types hide opposite parts: a one-button dialog hides the two-button row, and a
        // two-button dialog hides the single button, both as INVISIBLE.
        if (type == SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog) {
            assertEquals(View.INVISIBLE, root.findViewById(R.id.two_btns_layout).getVisibility());
        } else {
            assertEquals(View.INVISIBLE, root.findViewById(R.id.only_one_btn_positive_btn).getVisibility());
        }
        calls.clear();
        root.findViewById(buttonId).performClick();
        // Lets a dismissal posted by the click finish before isAdded and the tag lookup are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + expected + "]", calls.toString());
        assertFalse(dialog.isAdded());
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void buttonsReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        clickAndCheck(activity, SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog, R.id.positiveButton, "confirm");
        clickAndCheck(activity, SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog, R.id.negativeButton, "cancel");
        clickAndCheck(activity, SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog,
                R.id.only_one_btn_positive_btn, "confirm");
    }
}
