package com.jalrolix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.jalrolix.database.entity.Message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the real database file through MochaSDKDB.createDatabase (Room builds MochaSDKDB_Impl)
 * and sends messages through the checked-in MessageDao_Impl.
 */
@RunWith(RobolectricTestRunner.class)
public class MochaSDKDBTest {
    private MochaSDKDB db;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        db = MochaSDKDB.Companion.createDatabase(context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static Message message(String packetId, String content) {
        Message m = new Message();
        m.setPacketId(packetId);
        m.setConversationKey("0901");
        m.setSenderNumber("0902");
        m.setConversationId(7);
        m.setContent(content);
        m.setMessageType(Message.TEXT);
        return m;
    }

    @Test
    public void messageRoundTripsAndPacketIdStaysUnique() throws Exception {
        // Room refuses the main thread, as in the app the DAOs run on AppExecutors threads.
        Executors.newSingleThreadExecutor().submit(() -> {
            roundTrip();
            return null;
        }).get();
    }

    private void roundTrip() {
        long id = db.messageDao().insert(message("p1", "hello"));
        Message read = db.messageDao().getMessageByPacketId("p1");
        assertNotNull(read);
        assertEquals(id, read.getId());
        assertEquals("hello", read.getContent());
        assertEquals("0901", read.getConversationKey());

        // A second insert with the same packet id replaces the row (unique index on packetId).
        db.messageDao().insert(message("p1", "edited"));
        List<Message> all = db.messageDao().getMessageByConversation("0901");
        assertEquals(1, all.size());
        assertEquals("edited", all.get(0).getContent());

        db.saveMarkAsReadConversation(Collections.singletonList(7L));
        assertEquals(1, db.messageDao().getMessageByPacketId("p1").getReadState());

        db.clearDB();
        assertNull(db.messageDao().getMessageByPacketId("p1"));
    }
}
