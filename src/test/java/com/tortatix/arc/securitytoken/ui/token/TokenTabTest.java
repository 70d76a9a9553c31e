package com.tortatix.arc.securitytoken.ui.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.tortatix.arc.securitytoken.core.TimerManager;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.ui.account.BindAccountFragment;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tortatix.arc.securitytoken")
public class TokenTabTest {

    @Before
    public void setUp() throws Exception {
        TokenTab.reset();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The six digits the page shows: the visible card of each pair, read back from its image. */
    private static String shown(BaseTokenFragment page) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < page.digitViews.size(); i += 2) {
            ImageView card = page.digitViews.get(i).getVisibility() == View.VISIBLE
                    ? page.digitViews.get(i) : page.digitViews.get(i + 1);
            int res = shadowOf(card.getBackground()).getCreatedFromResId();
            for (Map.Entry<Integer, Integer> e : BaseTokenFragment.tokenDrawables.entrySet()) {
                if (e.getValue() == res) {
                    digits.append(e.getKey());
                }
            }
        }
        return digits.toString();
    }

    @Test
    public void withoutAnAccountTheTempTokenShowsDigitsAndLeadsToTheAccountTab() throws Exception {
        ActivityMain activity = TokenTab.start();
        TempTokenFragment page = (TempTokenFragment) activity.getCurrentPage();
        idle(2000);
        assertEquals(6, shown(page).length());

        page.tokenContent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentPage() instanceof BindAccountFragment);
    }

    @Test
    public void theStoredTokenShowsTheCodeOfEachWindowAndItsCountdown() throws Exception {
        TokenTab.bind();
        ActivityController<ActivityMain> controller = org.robolectric.Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TokenFragment page = (TokenFragment) controller.get().getCurrentPage();
        TokenManager manager = TokenManager.getInstance(TokenTab.app);
        idle(2000);
        String code = (String) TokenTab.get(manager, "token");
        assertNotEquals("000000", code);
        assertEquals(code, shown(page));

        int left = Integer.parseInt(page.tokenTime.getText().toString());
        idle(1000);
        assertEquals(left - 1, Integer.parseInt(page.tokenTime.getText().toString()));

        idle(left * 1000L + 2000);
        String next = (String) TokenTab.get(manager, "token");
        assertNotEquals(code, next);
        assertEquals(next, shown(page));
        assertEquals(32, manager.getDuration());

        controller.pause().stop().destroy();
        assertTrue(((Set<?>) TokenTab.get(manager, "listeners")).isEmpty());
        assertNull(TokenTab.get(TimerManager.class, "timer"));
    }
}
