package com.tortatix.arc.securitytoken.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.bean.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDaoTest {
    private final MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        dao.release();
    }

    private static List<Long> ids(List<Message> messages) {
        List<Long> ids = new ArrayList<>();
        for (Message m : messages) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** What MessageFragment does when a shown message's page is left. */
    private void read(long id) {
        for (Message m : dao.queryAll()) {
            if (m.getId() == id) {
                m.setMarkedRead(true);
                assertTrue(dao.markRead(m));
            }
        }
    }

    @Test
    public void unreadAndUploadQueriesFollowReadUploadAndCleanup() {
        for (int id = 1; id <= 3; id++) {
            dao.addMessage(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson("{\"id\":" + id + ",\"title\":\"t" + id + "\",\"content\":\"c\"}", Message.class));
        }
        assertTrue(dao.hasUnread());
        assertTrue(dao.getUnuploadedReads().isEmpty());

        read(1);
        read(2);
        assertTrue(dao.hasUnread());
        List<Message> reads = dao.getUnuploadedReads();
        assertEquals(Arrays.asList(1L, 2L), ids(reads));
        assertTrue(reads.get(0).getReadTime() != null);
        // MessageService's part once the server took the log
        reads.get(0).setUploadReadLog(true);
        dao.update(reads.get(0));
        assertEquals(Arrays.asList(2L), ids(dao.getUnuploadedReads()));

        // clear cache: the uploaded row goes, the other read one is hidden but still to upload
        assertEquals(2, dao.cleanupRead());
        assertEquals(Arrays.asList(3L), ids(dao.queryAll()));
        assertEquals(Arrays.asList(2L), ids(dao.getUnuploadedReads()));
        assertEquals(3L, (long) dao.getMaxId());

        read(3);
        assertFalse(dao.hasUnread());
    }
}
