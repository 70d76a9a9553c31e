/*
 * Runs the token tab from start to finish under Robolectric with controlled looper time. Tests set
 * up state through TokenTab, start ActivityMain, advance the main looper by set spans with
 * idle(ms), and read the digits back from the flip-card images with shown. They cover the
 * temporary token page, the stored token's code and countdown in each window, a rebuilt view, the
 * background picture, and messages from fetch to clear. TokenManager is a shared instance, so its
 * token and listeners are read by reflection, and its listeners must be empty once the activity is
 * destroyed.
 */
package com.tortatix.arc.securitytoken.ui.token;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.database.BackgroundImageDao;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.service.MessageService;

import com.tortatix.arc.securitytoken.core.TimerManager;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.ui.account.BindAccountFragment;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tortatix.arc.securitytoken")
public class TokenTabTest {
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        TokenTab.reset();
    }

    /**
     * idleFor moves the paused main looper forward by the span and runs every task that falls due
     * within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The six digits the page shows: the visible card of each pair, read back from its image. */
    private static String shown(BaseTokenFragment page) {
        StringBuilder digits = new StringBuilder();
        // Digits come as pairs of views, one per card face; only the visible one of each pair is
        // read, so six pairs give six digits even mid-flip.
        for (int i = 0; i < page.digitViews.size(); i += 2) {
            ImageView card = page.digitViews.get(i).getVisibility() == View.VISIBLE
                    ? page.digitViews.get(i) : page.digitViews.get(i + 1);
            int res = shadowOf(card.getBackground()).getCreatedFromResId();
            // tokenDrawables maps digit to drawable resource, so the reverse lookup appends the
            // digit whose drawable the card's background came from.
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
        // Two seconds of looper time lets the first code be drawn onto the cards.
        idle(2000);
        assertEquals(6, shown(page).length());

        // On the temporary page, tapping the digits leads to the account tab's bind page.
        page.tokenContent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentPage() instanceof BindAccountFragment);
    }

    @Test
    public void theStoredTokenShowsTheCodeOfEachWindowAndItsCountdown() throws Exception {
        TokenTab.bind();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TokenFragment page = (TokenFragment) controller.get().getCurrentPage();
        TokenManager manager = TokenManager.getInstance(TokenTab.app);
        idle(2000);
        // The manager's private token field holds the current code, which must be a real code and
        // match the cards.
        String code = (String) TokenTab.get(manager, "token");
        assertNotEquals("000000", code);
        assertEquals(code, shown(page));

        // The countdown shows whole seconds left, so one more second lowers it by one, for example
        // from 17 to 16.
        int left = Integer.parseInt(page.tokenTime.getText().toString());
        idle(1000);
        assertEquals(left - 1, Integer.parseInt(page.tokenTime.getText().toString()));

        // Waiting the remaining seconds plus two crosses into the next window, so the code must
        // change and the page must show the new one.
        idle(left * 1000L + 2000);
        String next = (String) TokenTab.get(manager, "token");
        assertNotEquals(code, next);
        assertEquals(next, shown(page));
        assertEquals(32, manager.getDuration());

        // Tearing the activity down must unregister every listener from the shared manager and
        // clear TimerManager's static timer.
        controller.pause().stop().destroy();
        assertTrue(((Set<?>) TokenTab.get(manager, "listeners")).isEmpty());
        assertNull(TestHost.get(TimerManager.class, "timer"));
    }

    @Test
    public void aRebuiltTokenViewFlipsToTheNextCode() throws Exception {
        TokenTab.bind();
        ActivityMain activity = TokenTab.start();
        TokenFragment page = (TokenFragment) activity.getCurrentPage();
        // rebuilt as the page system rebuilds a page's view
        activity.getFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getFragmentManager().beginTransaction().attach(page).commitNow();
        idle(2000);
        // After the next window change plus three seconds, the rebuilt cards must show the
        // manager's latest code.
        idle(Integer.parseInt(page.tokenTime.getText().toString()) * 1000L + 3000);
        assertEquals(TokenTab.get(TokenManager.getInstance(TokenTab.app), "token"), shown(page));
    }

    @Test
    public void theMessagesLeftBeforeTheyLoadLeaveTheTokenPage() throws Exception {
        TokenTab.bind();
        ActivityMain activity = TokenTab.start();
        TestHost.runMessageService(null);
        List<Runnable> queued = new ArrayList<>();
        // From here AsyncTasks are only queued, so the back press happens before the message list
        // has loaded.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ((TokenFragment) activity.getCurrentPage()).emailIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the held tasks after leaving must not bring the messages page back, so the token
        // page stays current.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentPage() instanceof TokenFragment);
    }

    @Test
    public void theTokenPageShowsTheServersBackgroundPicture() throws Exception {
        TokenTab.bind();
        final TokenFragment page = (TokenFragment) TokenTab.start().getCurrentPage();
        // The picture loads in the background, so the drawable is polled until it is the one-pixel
        // bitmap.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the stand-in's picture is one pixel; the default background is larger
                return ((BitmapDrawable) page.backgroundImage.getDrawable()).getBitmap().getWidth() == 1;
            }
        });
        // Exactly one background record is stored after the picture loads.
        assertEquals(1, new BackgroundImageDao(TokenTab.app).queryAll().size());
    }

    @Test
    public void messagesAreFetchedShownMarkedReadUploadedAndCleared() throws Exception {
        TokenTab.bind();
        ActivityMain activity = TokenTab.start();
        final TokenFragment page = (TokenFragment) activity.getCurrentPage();
        assertEquals(View.GONE, page.emailNewIcon.getVisibility());
        Intent started = shadowOf(TokenTab.app).getNextStartedService();
        // Other services may start with the activity, so intents are skipped until
        // MessageService's; if none matches, this fails on a null intent.
        while (!MessageService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(TokenTab.app).getNextStartedService();
        }
        // Running the service with that intent fetches the messages and turns the new-mail badge
        // on.
        TestHost.runMessageService(started);
        assertEquals(View.VISIBLE, page.emailNewIcon.getVisibility());

        page.emailIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) activity.findViewById(R.id.messageListView);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is filled after a background load, so the wait is for an adapter and
                // two rows.
                return list.getAdapter() != null && list.getChildCount() == 2;
            }
        });
        assertEquals("Tip", ((Message) list.getAdapter().getItem(1)).getTitle());

        // Leaving the messages page marks both read, and the badge hides, but the read marks stay
        // un-uploaded until the service runs again.
        activity.onBackPressed();
        final MessageDao dao = new MessageDao(TokenTab.app);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.emailNewIcon.getVisibility() == View.GONE;
            }
        });
        assertFalse(dao.hasUnread());
        assertEquals(2, dao.getUnuploadedReads().size());

        // The second service run uploads the read marks, leaving none pending.
        TestHost.runMessageService(started);
        assertTrue(dao.getUnuploadedReads().isEmpty());

        activity.findViewById(R.id.setting_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the cache in settings deletes the read messages, so the table ends up empty.
        activity.findViewById(R.id.clearCacheItem).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.queryAll().isEmpty();
            }
        });
    }
}
