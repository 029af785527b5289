/*
 * Robolectric tests of what the SDK's inbox activity shows once the host opens it through
 * MochaSDK.openHomeInboxChat. Each test sets the has_account flag, calls MochaSDK.initSDK with an
 * InitResult recording its answer, then uses openInbox to capture the started intent and build
 * MainChatActivity from it. Without an account the inbox finishes with a login toast. With a
 * stored user it shows MainFragment's three pages and an empty conversation list. The SDK
 * singletons and encrypted preferences survive between tests, so forgetUser clears the flag after
 * each one.
 */
package com.jalrolix.mochasdknew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.ui.conversations.ConversationListFragment;
import com.jalrolix.mochasdknew.ui.main.MainFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The host opens the SDK's inbox (MochaSDK.openHomeInboxChat): what MainChatActivity shows with and without a user. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /** Records what MochaSDK.initSDK reports (it may answer from a worker thread). */
    static class InitResult implements MochaSDKManager.Listener<Boolean> {
        /**
         * Holds a Boolean on success or a "failure " string on failure, so one list equality
         * checks both the outcome and its value, e.g. List.of(true).
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public synchronized void onSuccess(Boolean data) {
            answers.add(data);
        }

        @Override
        public synchronized void onFailure(String message, Throwable throwable) {
            answers.add("failure " + message);
        }

        /**
         * Returns a copy taken under the same lock, so a test can poll it while a worker thread
         * still adds answers.
         */
        synchronized List<Object> get() {
            return new ArrayList<>(answers);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetUser() {
        // The SDK's singletons and Hawk outlive the test: leave nobody logged in for the next one.
        EncryptSharePreferenceUtil.Companion.getInstance(app).putBoolean("has_account", false);
    }

    /**
     * Polls every 20 ms, idling the main looper each turn so posted callbacks run, and fails with
     * "timed out" once 20 seconds pass with the condition still false.
     */
    private static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private MainChatActivity openInbox() {
        // Robolectric does not launch activities started from another one. The bare host's next
        // started intent is therefore read back, checked to target MainChatActivity, and built
        // explicitly.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MochaSDK.openHomeInboxChat(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainChatActivity.class, started).setup().get();
    }

    @Test
    public void userNotLoggedInIsToldToLogInAndTheInboxCloses() {
        EncryptSharePreferenceUtil.Companion.getInstance(app).putBoolean("has_account", false);
        InitResult init = new InitResult();
        MochaSDK.initSDK(app, init);
        // Without an account the answer is already recorded when initSDK returns, so no idling is
        // needed before reading it.
        assertEquals(List.of(false), init.get());

        MainChatActivity inbox = openInbox();

        assertTrue(inbox.isFinishing());
        assertEquals(app.getString(R.string.ms_must_login_to_use_function), ShadowToast.getTextOfLatestToast());
        // The finished inbox never selects a main page, which currentSelectMainPage reports as -1.
        assertEquals(-1, inbox.currentSelectMainPage());
    }

    @Test
    public void storedUserSeesTheInboxHomeWithAnEmptyConversationList() {
        // A user stored as a login leaves one: the account and the has_account flag; then the SDK starts.
        MochaSDKManager sdk = MochaSDKManager.Companion.getInstance();
        sdk.setContext(app);
        // Stores the account as a login would. Together with the has_account flag below, this
        // makes initSDK answer true.
        sdk.initUser("Lan", "0912345678", "app-token", "", "", "VN", 0);
        EncryptSharePreferenceUtil.Companion.getInstance(app).putBoolean("has_account", true);
        InitResult init = new InitResult();
        MochaSDK.initSDK(app, init);
        // Waits for both the SDK's data load and the listener's answer, since either can come last
        // on its own thread.
        idleUntil(() -> sdk.isLoadedData() && !init.get().isEmpty());
        assertEquals(List.of(true), init.get());
        assertTrue(MochaSDK.isValidUser());

        MainChatActivity inbox = openInbox();
        // Lets pending fragment transactions and layout posted during setup run before the
        // container is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(inbox.isFinishing());
        Fragment shown = inbox.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        assertTrue(String.valueOf(shown), shown instanceof MainFragment);
        ViewPager2 pages = shown.requireView().findViewById(R.id.viewPager);
        assertEquals(3, pages.getAdapter().getItemCount());
        assertEquals(MainFragment.PAGE_CONVERSATION, inbox.currentSelectMainPage());

        // The conversation page loads the (empty) list and says there is no conversation yet.
        Fragment conversations = shown.getChildFragmentManager().findFragmentByTag("f0");
        // "f0" is the tag ViewPager2's fragment adapter gives the fragment at position 0, the
        // conversation page.
        assertTrue(String.valueOf(conversations), conversations instanceof ConversationListFragment);
        ViewGroup frameRoot = conversations.requireView().findViewById(R.id.frameRoot);
        // The empty-state view is added to frameRoot only after the list loads. Waiting for a
        // second child makes the last child that view.
        idleUntil(() -> frameRoot.getChildCount() > 1);
        View noConversation = frameRoot.getChildAt(frameRoot.getChildCount() - 1);
        assertEquals(View.VISIBLE, noConversation.getVisibility());
        RecyclerView list = frameRoot.findViewById(R.id.recyclerViewConversation);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
