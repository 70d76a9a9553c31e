package com.tortatix.arc.securitytoken.service;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.Message2;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageServiceTest {
    @Rule
    public final TestHost host = new TestHost();
    private Application app;
    private MessageDao dao;

    @Before
    public void bindAccount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dao = new MessageDao(app);
        Account alice = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"username\":\"alice\",\"userid\":\"10001\",\"mobile\":\"13800138001\"}", Account.class);
        new AccountDao(app).add(alice);
    }

    /** Starts the service and runs until it has stopped itself. */
    private void runService() throws Exception {
        ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class).create();
        controller.startCommand(0, 1);
        final MessageService service = controller.get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    @Test
    public void fetchesNewMessagesStoresThemAndBroadcasts() throws Exception {
        runService();

        List<Message2> messages = dao.queryAll();
        assertEquals(2, messages.size());
        assertEquals(2L, (long) dao.getMaxId());
        assertTrue(dao.hasUnread());
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= MessageService.ACTION_MESSAGE_UPDATE.equals(intent.getAction());
        }
        assertTrue(broadcast);
        assertTrue(AppPreferences.isMessageDealToday(app));
    }

    @Test
    public void fetchesOnceADayButUploadsReadLogsOnEveryStart() throws Exception {
        runService();
        List<Message2> rows = dao.queryAll();
        rows.get(0).setMarkedRead(true);
        dao.markRead(rows.get(0));
        // one row gone and the highest id forgotten: only the day flag keeps the fetch away
        dao.remove(rows.get(1));
        app.getSharedPreferences("messge", 0).edit().clear().commit();

        runService();
        assertEquals(1, dao.queryAll().size());
        assertTrue(dao.getUnuploadedReads().isEmpty());
        assertTrue(dao.queryAll().get(0).isUploadReadLog());

        app.getSharedPreferences(AppPreferences.PREF_FILE_NAME, 0).edit().clear().commit();
        runService();
        assertEquals(2, dao.queryAll().size());
    }
}
