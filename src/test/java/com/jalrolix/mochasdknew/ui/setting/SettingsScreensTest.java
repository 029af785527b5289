/*
 * Drives one long session through the inbox as a user does: a peer's message arrives, search finds
 * and remembers its conversation, the conversation's settings search in it and change its
 * background, then each settings screen's rows are tapped and checked against the preferences the
 * program reads, followed by the hiding PIN rows, saved messages and blocked chats. Each section
 * starts from the screen the last one left on top, so the order of the steps and of the back calls
 * matters. The helpers share the paused main looper: tap and the explicit one-second idles move
 * its clock past the screens' double-tap guard, frame lets it draw, find digs views out of a
 * hierarchy, and history reads the search history off the main thread.
 */
package com.jalrolix.mochasdknew.ui.setting;

import static com.jalrolix.citizens.hanoi.DartSide.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.core.model.BlockContactModel;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.SettingHandler;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.blocked_chat.BlockedChatFragment;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm;
import com.jalrolix.mochasdknew.ui.saved_messages.SavedMessageFragment;
import com.jalrolix.mochasdknew.ui.search.SearchFragment;
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.mochasdknew.ui.image_browser.ChangeBackgroundChatActivity;
import com.jalrolix.mochasdknew.ui.search_message.SearchMessageActivity;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment;
import com.jalrolix.database.MochaSDKDB;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Search with its history; a conversation's background and search in it; the settings screen's rows, each storing what
 * the program reads; the hiding PIN rows; saved messages; blocked chats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsScreensTest {

    /**
     * Shared by every test of the class, since the local servers start once in the class set-up.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // The data file supplies the users, such as 0912000003, that the peer and the search below
        // rely on.
        servers = DartSide.startServers("example/data.json");
    }


    /** Taps a view of the screen on top (past the double-tap guard, as a device's clock is) and lets it settle. */
    private static Fragment tap(MainChatActivity inbox, int id) {
        // The screens drop a second tap that comes too soon, so one second of looper time passes
        // before each tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The id is looked up on the fragment on top only, so it must belong to the screen shown
        // at that moment.
        top(inbox).requireView().findViewById(id).performClick();
        // Lets 100 ms of the screen's posted work run so a transition the tap started has
        // finished.
        DartSide.waitFor(() -> false, 100);
        // The screen on top after the tap, which callers check to see what the tap opened.
        return top(inbox);
    }

    /** Lets the screen draw a frame (the paused looper runs the choreographer only as time passes). */
    private static boolean frame() {
        // About one frame at 60 frames a second; returning true lets it lead a waitFor condition
        // with && so each poll draws before it checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /**
     * Depth first, children in order, the root included: the first view of the type wins, and null
     * comes back when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Stops at the first match in a subtree, so a view nested deeper in an earlier
                // child beats a later sibling.
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static java.util.List<?> history(MochaSDKDB db) {
        try {
            // Room refuses queries on the main thread, so the read runs on a new single thread and
            // the caller waits for its result.
            return Executors.newSingleThreadExecutor().submit(() -> db.searchHistoryDao().getAllHistory()).get();
        } catch (Exception e) {
            // Wrapped so waitFor lambdas can call it without handling a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void back(MainChatActivity inbox) {
        // Pops at once rather than scheduling it, so the next line already sees the screen below.
        inbox.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void searchConversationSettingsAndSavedMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        // A second user on the local servers, sending to the inbox's conversation as a real
        // contact would.
        Peer cuong = new Peer(servers, "0912000003");
        cuong.sendText("0912000001", "Note this");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        MessageHandlerImp messages = MessageHandlerImp.Companion.getInstance(app);
        // An array so the polling lambda can hand the message out; the saved-messages section uses
        // it later.
        Message[] note = new Message[1];
        // Polls until the message is stored under the conversation 0912000003, up to 15 s.
        assertTrue(DartSide.waitFor(() -> {
            try {
                note[0] = Executors.newSingleThreadExecutor().submit(() -> messages.getMessageByConversation("0912000003"))
                        .get().stream().filter(m -> "Note this".equals(m.getContent())).findFirst().orElse(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return note[0] != null;
        }, 15_000));

        // Search: a number finds the conversation, opening it keeps it in the history; the history's rows and
        // "delete all" remove it.
        MochaSDKDB db = MochaSDKDB.Companion.getInstance(app);
        // Search opens from the inbox's icon; the number typed next matches the conversation key
        // exactly.
        assertTrue(tap(inbox, R.id.icSearch) instanceof SearchFragment);
        SearchFragment search = (SearchFragment) top(inbox);
        search.editSearch.setText("0912000003");
        RecyclerView[] results = new RecyclerView[1];
        assertTrue(DartSide.waitFor(() -> frame() && (results[0] = find(search.requireView(), RecyclerView.class)) != null
                && results[0].getChildCount() > 0, 5_000));
        // Past the double-tap guard, since the tap on the search icon was under a second ago in
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        results[0].getChildAt(0).performClick();
        DartSide.waitFor(() -> false, 200);
        assertTrue(String.valueOf(top(inbox)), top(inbox) instanceof ChatFragment);
        assertEquals("0912000003", ((ChatFragment) top(inbox)).getConversationKey());
        // Opening a hit is what adds it to the history, so one entry appears only now.
        assertTrue(DartSide.waitFor(() -> history(db).size() == 1, 5_000));
        // Two pops: the chat, then the search screen, leaving the inbox for the next search.
        back(inbox);
        back(inbox);
        assertTrue(tap(inbox, R.id.icSearch) instanceof SearchFragment);
        RecyclerView shown = find(top(inbox).requireView(), RecyclerView.class);
        assertTrue(DartSide.waitFor(() -> frame() && shown.getChildCount() == 2, 5_000)); // "delete all" and the entry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((android.view.ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick(); // the title row's "delete all"
        assertTrue(DartSide.waitFor(() -> history(db).isEmpty(), 5_000));
        back(inbox);

        // Search in the conversation (its settings screen's row): the hit opens in context, "go to chat" closes.
        inbox.addFragmentWithSlide(ConversationSettingPersonalFragment.Companion.newInstance("0912000003"), true, null);
        DartSide.waitFor(() -> false, 100);
        tap(inbox, R.id.viewSearchMessage);
        // The search row starts another activity, taken from the intents the inbox has started and
        // built here.
        Intent open = shadowOf(inbox).getNextStartedActivity();
        SearchMessageActivity inChat = Robolectric.buildActivity(SearchMessageActivity.class, open).setup().get();
        DartSide.waitFor(() -> false, 100);
        // The search asks for its text in a dialog fragment found by its tag.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                inChat.getSupportFragmentManager().findFragmentByTag("DialogSearchMessage");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ask.getDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Note");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView hits = inChat.findViewById(R.id.recyclerResultSearch);
        // Only "Note this" contains the text, so exactly one row must show.
        assertTrue(DartSide.waitFor(() -> frame() && hits.getChildCount() == 1, 5_000));
        hits.getChildAt(0).findViewById(R.id.layoutContent).performClick();
        RecyclerView context = inChat.findViewById(R.id.recyclerRelateMessage);
        // Opening a hit fills the list of messages around it, so at least the hit itself is
        // listed.
        assertTrue(DartSide.waitFor(() -> frame() && context.getVisibility() == View.VISIBLE && context.getChildCount() >= 1, 5_000));
        inChat.findViewById(R.id.tvDescription).performClick();
        assertTrue(inChat.isFinishing());
        // The settings screen follows back to the chat.
        assertTrue(DartSide.waitFor(() -> frame() && !(top(inbox) instanceof ConversationSettingPersonalFragment), 5_000));

        // Chat background (the same screen): one of the bundled pictures becomes the conversation's background; the
        // settings screen closes back to the chat.
        inbox.addFragmentWithSlide(ConversationSettingPersonalFragment.Companion.newInstance("0912000003"), true, null);
        DartSide.waitFor(() -> false, 100);
        // Same pattern as the search: the row starts an activity that the test then builds from
        // the started intent.
        tap(inbox, R.id.viewChangeBackground);
        ChangeBackgroundChatActivity pictures = Robolectric.buildActivity(ChangeBackgroundChatActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        RecyclerView grid = pictures.findViewById(R.id.recyclerView);
        assertTrue(DartSide.waitFor(() -> frame() && grid.getChildCount() > 0, 5_000));
        grid.getChildAt(0).performClick();
        pictures.findViewById(R.id.btnDone).performClick();
        assertTrue(pictures.isFinishing());
        // The chosen picture's path becomes the conversation's background.
        assertTrue(conversations.getBackgroundConversation("0912000003").getPath().contains("bgfull"));
        assertTrue(DartSide.waitFor(() -> frame() && !(top(inbox) instanceof ConversationSettingPersonalFragment), 5_000));

        tap(inbox, R.id.icSetting);
        assertTrue(String.valueOf(top(inbox)), top(inbox) instanceof SettingFragment);
        SettingHandler settings = SettingHandler.Companion.getInstance(app);
        // The settings preferences, where the rows below store their switches.
        SharedPreferences prefs = com.jalrolix.core.utils.SharePreferenceUtil.Companion.getInstance(app).getSettingPreferences();

        // Notifications: all off, sound off.
        assertTrue(tap(inbox, R.id.notification) instanceof NotificationSettingFragment);
        // Notifications start on, and each tap on the row flips them.
        assertTrue(settings.isOnNotificationAll());
        tap(inbox, R.id.notification);
        assertFalse(settings.isOnNotificationAll());
        tap(inbox, R.id.notification);
        assertTrue(settings.isOnNotificationAll());
        tap(inbox, R.id.soundMessage);
        // The read falls back to true, so a false here shows the row wrote the key.
        assertFalse(prefs.getBoolean("message_notification_sound", true));
        back(inbox);
        // Privacy: no read receipts.
        assertTrue(tap(inbox, R.id.privacy) instanceof PrivacySettingFragment);
        tap(inbox, R.id.viewSendSeen);
        // Same check for read receipts: absent would read as true.
        assertFalse(prefs.getBoolean("send_seen", true));
        back(inbox);
        // Calls & messages: Enter sends.
        assertTrue(tap(inbox, R.id.callAndMessage) instanceof CallMessageSettingFragment);
        tap(inbox, R.id.enterKeyboard);
        // Here the fallback is false, so true proves Enter-to-send was stored.
        assertTrue(prefs.getBoolean("enter_in_keyboard", false));
        back(inbox);
        // Media: voice stickers play by themselves, images go in HD.
        assertTrue(tap(inbox, R.id.media) instanceof MediaSettingFragment);
        // The current values are kept so the test holds whatever state the media screen starts
        // from; the two taps use ids the media screen shares with the notification screen.
        boolean autoPlay = settings.isAutoPlayVoiceSticker();
        int hd = settings.getImageHdValue();
        tap(inbox, R.id.notification);
        tap(inbox, R.id.notificationNewUser);
        assertEquals(!autoPlay, settings.isAutoPlayVoiceSticker());
        // The HD value flips between 0 and 1: a start of 0 must end at 1, and 1 at 0.
        assertEquals(1 - hd, settings.getImageHdValue());
        back(inbox);

        // The hiding PIN rows: greyed without a PIN; with one, "change" asks for it and "reset" clears it.
        EncryptSharePreferenceUtil secure = EncryptSharePreferenceUtil.Companion.getInstance(app);
        assertTrue(tap(inbox, R.id.hideConversation) instanceof PinCodeHideConversationSetting);
        assertFalse(top(inbox).requireView().findViewById(R.id.tvChangPin).isEnabled());
        back(inbox);
        // A PIN stored straight into the encrypted preferences, which the hiding screen reads to
        // enable its change and reset rows.
        secure.putString("pin_hide_conversation", "1234");
        tap(inbox, R.id.hideConversation);
        assertTrue(top(inbox).requireView().findViewById(R.id.tvChangPin).isEnabled());
        assertTrue(tap(inbox, R.id.tvChangPin) instanceof InputPinFragment);
        back(inbox);
        tap(inbox, R.id.viewResetPin);
        // The confirm dialog is found among the inbox's fragments; its btnNegative is the choice
        // that clears the PIN here, as the next check shows.
        DialogConfirm reset = (DialogConfirm) inbox.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogConfirm).findFirst().orElseThrow();
        reset.requireView().findViewById(R.id.btnNegative).performClick();
        assertEquals(null, secure.getString("pin_hide_conversation"));
        back(inbox);

        // Saved messages: the saved one is listed, opens its chat, and can be unsaved.
        messages.saveMessage(note[0], conversations.getConversationMap().get("0912000003"));
        assertTrue(tap(inbox, R.id.viewSavedMessages) instanceof SavedMessageFragment);
        RecyclerView saved = top(inbox).requireView().findViewById(R.id.recyclerView);
        assertTrue(DartSide.waitFor(() -> frame() && saved.getChildCount() == 1, 5_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        saved.getChildAt(0).findViewById(R.id.layoutContent).performClick();
        assertTrue(DartSide.waitFor(() -> frame() && top(inbox) instanceof ChatFragment, 5_000));
        assertEquals("0912000003", ((ChatFragment) top(inbox)).getConversationKey());
        // Back from the chat to the saved list, which must still show the message.
        back(inbox);
        assertTrue(DartSide.waitFor(() -> frame() && saved.getChildCount() == 1, 5_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        saved.getChildAt(0).findViewById(R.id.btnAction).performClick();
        DartSide.waitFor(() -> false, 100);
        // Unsaving asks first; as with the PIN, btnNegative is the choice that goes ahead.
        DialogConfirm confirm = (DialogConfirm) inbox.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogConfirm).findFirst().orElseThrow();
        confirm.requireView().findViewById(R.id.btnNegative).performClick();
        assertTrue(DartSide.waitFor(() -> messages.getListSavedMessage().isEmpty(), 5_000));
        back(inbox);

        // Blocked chats: a blocked user is listed and unblocked from the row.
        conversations.saveBlockUser(new BlockContactModel("Cuong", "0912000003", 1));
        assertTrue(tap(inbox, R.id.viewBlockedChat) instanceof BlockedChatFragment);
        RecyclerView blocked = top(inbox).requireView().findViewById(R.id.recyclerView);
        assertTrue(DartSide.waitFor(() -> frame() && blocked.getChildCount() == 1, 5_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        blocked.getChildAt(0).findViewById(R.id.btnAction).performClick();
        // Unblocking goes through the handler and may take longer, hence the 10 s wait.
        assertTrue(DartSide.waitFor(() -> conversations.getListBlockUser().isEmpty(), 10_000));
    }
}
