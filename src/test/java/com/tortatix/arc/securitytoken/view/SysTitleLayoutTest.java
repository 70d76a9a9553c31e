/*
 * Builds SysTitleLayout from hand-made attribute sets and checks which title, back button and
 * right-hand view each Direction value produces, along with the back and right-side click routes.
 * title() turns name and value pairs into an AttributeSet and constructs the layout with the host
 * activity as its Context. The host implements OnBackClickListener and records back clicks, so
 * these tests expect the layout to reach its Context as the back listener. Direction 1 and 2 give
 * a bare title, 3 a right text, 4 a right drawable, and no Direction gives a layout with a back
 * button and a hidden right view.
 */
package com.tortatix.arc.securitytoken.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The title bar that each Direction value builds, read through the SysTitle styleable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SysTitleLayoutTest {

    /**
     * Public and static so Robolectric can build it. The layout gets this activity as its Context,
     * and the tests expect back clicks to arrive here rather than through a setter.
     */
    public static class HostActivity extends Activity implements SysTitleLayout.OnBackClickListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onBackClick() {
            calls.add("back");
        }
    }

    private HostActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Takes attribute names and values alternately, as in title("Direction", "3", "IsBack",
     * "true"); an odd count throws ArrayIndexOutOfBoundsException on the last name. Names are
     * looked up as attr resources of the app package, so a misspelled name resolves to id 0.
     */
    private SysTitleLayout title(String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute(activity.getResources().getIdentifier(attrs[i], "attr",
                    activity.getPackageName()), attrs[i + 1]);
        }
        AttributeSet set = builder.build();
        return new SysTitleLayout(activity, set);
    }

    private static String text(View root) {
        return ((TextView) root.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void leftAndCenterShowOnlyTheTitle() {
        for (String direction : new String[]{"1", "2"}) {
            SysTitleLayout layout = title("Direction", direction, "TextName", "标题", "IsBack", "true");
            assertEquals("标题", text(layout));
            // With Direction 1 or 2, neither the back button nor the right view exists in the
            // hierarchy at all, even though IsBack is true.
            assertNull(layout.findViewById(R.id.title_back));
            assertNull(layout.findViewById(R.id.titleRightView));
        }
    }

    @Test
    public void rightTextIsShownAndClickable() {
        SysTitleLayout layout = title("Direction", "3", "RightText", "收不到验证码？", "IsBack", "true");
        final List<String> clicks = new ArrayList<>();
        layout.setRightTextClickListener(new SysTitleLayout.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                clicks.add("right");
            }
        });
        TextView right = (TextView) layout.findViewById(R.id.titleRightView);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("收不到验证码？", right.getText().toString());
        // Clicking right and then back checks that each listener gets only its own click: the
        // right text goes to the set listener, and back goes to the host activity.
        right.performClick();
        layout.findViewById(R.id.title_back).performClick();
        assertEquals("[right]", clicks.toString());
        assertEquals("[back]", activity.calls.toString());
    }

    @Test
    public void defaultIsBackLayoutWithoutRightTextAndBackOnlyWithIsBack() {
        SysTitleLayout layout = title("TextName", "帮助");
        assertEquals("帮助", text(layout));
        assertEquals(View.GONE, layout.findViewById(R.id.titleRightView).getVisibility());
        // performClick returns false when no click listener is attached, so without IsBack the
        // back button has none and the activity records nothing.
        assertFalse(layout.findViewById(R.id.title_back).performClick());
        assertTrue(activity.calls.isEmpty());
    }

    @Test
    public void rightDrawableFollowsItsVisibilityAttribute() {
        // RightDrawable alone is not enough: without RightDrawable_visibility the right view stays
        // GONE, and without IsBack so does the back button.
        SysTitleLayout hidden = title("Direction", "4", "RightDrawable", "@drawable/btn_on");
        assertEquals(View.GONE, hidden.findViewById(R.id.titleRightView).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.title_back).getVisibility());

        SysTitleLayout shown = title("Direction", "4", "RightDrawable", "@drawable/btn_on",
                "RightDrawable_visibility", "1", "IsBack", "true");
        ImageButton right = (ImageButton) shown.findViewById(R.id.titleRightView);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertTrue(right.getDrawable() != null);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.title_back).getVisibility());
        // The setter gives INVISIBLE, not the GONE that the attribute path gives, so the right
        // view keeps its space in the bar.
        shown.setRightdrawableVisible(false);
        assertEquals(View.INVISIBLE, right.getVisibility());
        shown.findViewById(R.id.title_back).performClick();
        assertEquals("[back]", activity.calls.toString());
    }
}
