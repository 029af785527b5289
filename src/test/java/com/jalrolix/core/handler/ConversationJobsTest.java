/*
 * Runs ConversationHandler's conversation-list jobs on the real Room database and checks both the
 * handler's in-memory list and the stored rows. Database work runs on a single-thread executor and
 * the test blocks on each job's future, while await idles the main looper so callbacks the handler
 * posts there can run. The handler is a singleton, so setUp empties its list and the database
 * before every test, and seed writes each conversation with one read sent message and the given
 * number of unread incoming ones.
 */
package com.jalrolix.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Conversation-list jobs of the engine on the real Room database: mark as read with the total the
 * host is told about, delete, pin (and its limit), hide behind the PIN and show again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    // Room refuses the main thread; the engine's DB calls run here, the main looper stays free for callbacks.
    private final ExecutorService db = Executors.newSingleThreadExecutor();
    private ConversationHandler handler;
    private MochaSDKDB mochaSDKDB;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every test gets the same instance, which is why setUp clears it.
        handler = ConversationHandler.getInstance(context);
        mochaSDKDB = handler.getMochaSDKDB();
        // The engine's singletons outlive a test: start from an empty list and database.
        onDb(() -> {
            handler.release();
            mochaSDKDB.clearDB();
            return null;
        });
    }

    /**
     * Blocks until the job ends; a failure inside comes back wrapped in an ExecutionException and
     * fails the test.
     */
    private <T> T onDb(Callable<T> job) throws Exception {
        return db.submit(job).get();
    }

    /** Stores a 1-1 conversation with [unread] unread incoming messages and one sent message. */
    private void seed(String key, int unread, long time, boolean hidden) {
        Conversation conversation = new Conversation(0);
        conversation.setConversationKey(key);
        conversation.setMessageUnread(unread);
        conversation.setTimeUpdate(time);
        // Hide 1 keeps the conversation out of the loaded list; the pin test reads it back through
        // getHide.
        if (hidden) conversation.setHide(1);
        long id = mochaSDKDB.conversationDao().insert(conversation);
        // time - 100 and time - 50 + i give each message its own value below the conversation's
        // time.
        Message sent = new Message("0900", key, time - 100, key + "-out");
        sent.setConversationId(id);
        sent.setReadState(1);
        mochaSDKDB.messageDao().insert(sent);
        for (int i = 0; i < unread; i++) {
            Message in = new Message(key, key, time - 50 + i, key + "-in" + i);
            in.setConversationId(id);
            // Direction 1 marks the message incoming; its read state is left as is, and the checks
            // below find it 0, unread.
            in.setDirection(1);
            mochaSDKDB.messageDao().insert(in);
        }
    }

    private Conversation inMem(String key) {
        return handler.findConversationByKey(key, false);
    }

    private Conversation inDb(Conversation conversation) throws Exception {
        return onDb(() -> mochaSDKDB.conversationDao().getConversation(conversation.getId()));
    }

    /** Waits for the engine's background writes and main-thread callbacks. */
    private void await(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms, about five seconds, then a final check that fails with a
        // message.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    @Test
    public void markingReadAndDeletingChangeUnreadCountsAndTheHostTotal() throws Exception {
        onDb(() -> {
            seed("0911", 2, 1_000_000L, false);
            seed("0912", 3, 2_000_000L, true);
            seed("0913", 4, 3_000_000L, false);
            return handler.loadConversation(true);
        });
        Conversation read = inMem("0911"), hidden = inMem("0912"), other = inMem("0913");
        // Newest first by time update, with the hidden conversation left out: 0913 at 3 000 000
        // comes before 0911 at 1 000 000.
        assertEquals(Arrays.asList(other, read), handler.getListConversation());
        // Only the hidden conversation's 3 unread messages count here.
        assertEquals(3, handler.getCountUnReadMessageHideThread());

        List<Integer> totals = new CopyOnWriteArrayList<>();
        MochaSDK.setSDKCallback(new MochaSDKManager.SDKCallback() {
            @Override public void onLogout() { }
            @Override public void onResendRegistration() { }
            @Override public void onChangeTotalUnreadMessage(int total) { totals.add(total); }
        });

        onDb(() -> {
            // Marking 0911 and 0912 read leaves 0913's 4 unread, the total the host must be told.
            handler.markAsReadConversations(Arrays.asList(read, hidden));
            return null;
        });
        assertEquals(0, read.getMessageUnread());
        assertEquals(0, hidden.getMessageUnread());
        assertEquals(0, handler.getCountUnReadMessageHideThread());
        await(() -> totals.contains(4));
        assertEquals(0, inDb(read).getMessageUnread());
        assertEquals(0, inDb(hidden).getMessageUnread());
        assertEquals(4, inDb(other).getMessageUnread());
        // Every message of a conversation marked read is stored as read, incoming ones included.
        for (Message m : onDb(() -> mochaSDKDB.messageDao().getMessageByConversation("0912"))) {
            assertEquals(1, m.getReadState());
        }
        for (Message m : onDb(() -> mochaSDKDB.messageDao().getMessageByConversation("0913"))) {
            // In the untouched conversation, incoming messages stay unread and the sent one stays
            // read.
            assertEquals(m.getDirection() == 1 ? 0 : 1, m.getReadState());
        }

        // Deleting the last unread conversation drops it and its messages, and the host hears 0.
        onDb(() -> {
            handler.deleteConversations(Collections.singletonList(other));
            return null;
        });
        // The last total reported must be 0 once the only conversation with unread messages is
        // gone.
        await(() -> totals.get(totals.size() - 1) == 0);
        assertEquals(Collections.singletonList(read), handler.getListConversation());
        assertNull(inDb(other));
        assertTrue(onDb(() -> mochaSDKDB.messageDao().getMessageByConversation("0913")).isEmpty());
    }

    @Test
    public void pinRespectsItsLimitAndHidingBehindThePinSurvivesAReload() throws Exception {
        onDb(() -> {
            // Six conversations at 1 000 000 to 6 000 000, so the list runs from 0926 down to
            // 0921; only 0922 has unread messages, 2 of them.
            for (int i = 1; i <= 6; i++) seed("092" + i, i == 2 ? 2 : 0, i * 1_000_000L, false);
            return handler.loadConversation(true);
        });
        List<Conversation> list = handler.getListConversation();
        Conversation oldest = inMem("0921"), secret = inMem("0922");
        assertSame(oldest, list.get(5));

        // At most 5 pinned conversations.
        assertFalse(handler.countPinConversation(new ArrayList<>(list)));
        // countPinConversation checks the pins already made plus the given ones against 5: 0 + 6
        // fails, 0 + 5 passes, and after one pin 1 + 5 fails.
        assertTrue(handler.countPinConversation(list.subList(1, 6)));
        handler.pinListConversation(Collections.singletonList(oldest), "all");
        // The pin moves it to the head of the same list object at once; its stored pin time
        // follows in the background.
        assertSame(oldest, list.get(0));
        await(() -> inDb(oldest).getPinTime("all") > 0);
        assertFalse(handler.countPinConversation(list.subList(1, 6)));

        // Hidden behind the PIN: out of the list, stored, and still hidden after a reload (the pin
        // stays on top) with its unread messages counted on the hidden badge.
        handler.hideConversation("0922");
        // Hiding removes it from the in-memory list at once, and hide 1 is written afterwards.
        assertFalse(list.contains(secret));
        await(() -> inDb(secret).getHide() == 1);
        onDb(() -> {
            // A reload after release shows what was stored, not what was kept in memory.
            handler.release();
            return handler.loadConversation(true);
        });
        // Six less the hidden one, with the pinned oldest still first.
        assertEquals(5, handler.getListConversation().size());
        assertEquals(oldest, handler.getListConversation().get(0));
        assertFalse(handler.getListConversation().contains(secret));
        assertEquals(2, handler.getCountUnReadMessageHideThread());

        // A forgotten PIN shows every hidden conversation again.
        handler.resetPinConversation();
        // The hidden conversation returns to the list and the hidden badge drops to 0 at once; the
        // stored flag is cleared later.
        assertTrue(handler.getListConversation().contains(secret));
        assertEquals(0, handler.getCountUnReadMessageHideThread());
        await(() -> inDb(secret).getHide() == 0);
    }
}
