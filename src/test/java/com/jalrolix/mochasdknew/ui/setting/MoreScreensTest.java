package com.jalrolix.mochasdknew.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.contact.ContactHandler;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.login.LoginActivity;
import com.jalrolix.mochasdknew.ui.search.SearchFragment;
import com.jalrolix.mochasdknew.ui.sticker.HomeStickerFragment;
import com.jalrolix.mochasdknew.ui.sticker.StickerPreviewFragment;
import com.jalrolix.mochasdknew.ui.sticker.StickerStoreFragment;
import com.jalrolix.mochasdknew.ui.webview.WebViewActivity;
import com.jalrolix.mochasdknew.util.ExtensionsKt;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The More panel's jobs left by the other classes: the login code's resend after its countdown, search history and
 * contacts, a sticker pack's update, the web view's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoreScreensTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** The code's countdown (RxJava's interval on the computation scheduler) runs on a clock the test moves. */
    @Test
    public void codeIsResentOnlyAfterTheCountdown() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            new DartSide(); // the host app as Android starts it
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.edtPhone)).setText("0912000003");
            ((CheckBox) login.findViewById(R.id.cbTerm)).setChecked(true);
            login.findViewById(R.id.btnContinue).performClick();
            Store.User cuong = servers.store.user("0912000003");
            String sent = login.getString(R.string.ms_otp_was_sent_to_you);
            assertTrue(DartSide.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10_000));
            assertNotNull(cuong.otp);
            TextView resend = login.findViewById(R.id.tvResendOtp);
            assertTrue(DartSide.waitFor(() -> {
                clock.triggerActions();
                return resend.getText().toString().endsWith("00:60");
            }, 5_000));

            // 58 s on: still counting, a tap asks for nothing.
            clock.advanceTimeBy(58, TimeUnit.SECONDS);
            DartSide.waitFor(() -> false, 100);
            assertTrue(resend.getText().toString(), resend.getText().toString().endsWith("00:2"));
            cuong.otp = null;
            resend.performClick();
            DartSide.waitFor(() -> false, 1_000);
            assertNull(cuong.otp);

            // The countdown's end: the plain label, and a tap asks the server (genotp) for a new code, counted down again.
            clock.advanceTimeBy(2, TimeUnit.SECONDS);
            DartSide.waitFor(() -> false, 100);
            assertEquals(login.getString(R.string.ms_resend_otp), resend.getText().toString());
            ShadowToast.reset();
            resend.performClick();
            assertTrue(DartSide.waitFor(() -> cuong.otp != null, 10_000));
            assertTrue(DartSide.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10_000));
            assertTrue(DartSide.waitFor(() -> {
                clock.triggerActions();
                return resend.getText().toString().endsWith("00:60");
            }, 5_000));
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    /** The host's openWebView: a link in the page, then the screen's back, forward and reload buttons and its title; links elsewhere. */
    @Test
    public void webViewBackForwardReload() {
        FragmentActivity host = new DartSide().activity;
        String page = servers.store.restBase + "/page";
        MochaSDKManager.Companion.getInstance().openWebView(host, page);
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        WebView web = browser.findViewById(R.id.webView);
        TextView title = browser.findViewById(R.id.tvTitle);
        View back = browser.findViewById(R.id.btnBack);
        View forward = browser.findViewById(R.id.btnForward);
        String first = shadowOf(web).getLastLoadedUrl();
        assertEquals(first, title.getText().toString());
        // Robolectric's WebView loads nothing: the test keeps its history as a WebView does (each page shown is an
        // entry) and has each load call the page's callbacks.
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        // A link in the page: the client loads it with the account's header; the title and the buttons follow.
        String second = servers.store.restBase + "/page2";
        shadowOf(web).pushEntryToHistory(second);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
        assertEquals(second, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("uuid"));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the page's callbacks
        assertEquals(second, title.getText().toString());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Back shows the first page again, forward the second; each leaves the buttons as the history allows.
        back.performClick();
        assertEquals(first, web.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        assertFalse(browser.isFinishing());
        forward.performClick();
        assertEquals(second, web.getUrl());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Reload loads the page shown (the second), not the one the screen opened with.
        browser.findViewById(R.id.btnReload).performClick();
        assertEquals(second, shadowOf(web).getLastLoadedUrl());
        // A link to another site goes without the account's header; a phone link goes to the app that dials.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("uuid"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0912000002"));
        assertEquals("tel:0912000002", shadowOf(browser).getNextStartedActivity().getDataString());
        // Close ends the screen.
        browser.findViewById(R.id.btnClose).performClick();
        assertTrue(browser.isFinishing());
    }

    private static com.jalrolix.mochasdknew.ui.sticker.StickerStoreFragment storeTab(MainChatActivity inbox) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeStickerFragment) {
                for (Fragment tab : f.getChildFragmentManager().getFragments()) {
                    if (tab instanceof StickerStoreFragment && tab.isResumed()) return (StickerStoreFragment) tab;
                }
            }
        }
        return null;
    }

    private static <T> T db(java.util.concurrent.Callable<T> query) {
        try {
            return Executors.newSingleThreadExecutor().submit(query).get(); // Room refuses the main thread
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Back to the screen before, as a user goes back once the screen's dialogs are gone (the download's closes 200 ms after). */
    private static void back(MainChatActivity inbox) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        inbox.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Taps a view as a user does, some time after the last tap (the screens drop double taps). */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        DartSide.waitFor(() -> false, 100);
    }

    /** The pager's current page (its holder's view). */
    private static View page(ViewPager2 pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
        return page == null ? null : page.itemView;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Stickers shown on the chat panel's page of pack 1 (its sticky pack, the page after the emoji). */
    private static int panelStickers(ViewPager2 pages) {
        pages.setCurrentItem(1, false);
        View page = page(pages);
        RecyclerView grid = page == null ? null : find(page, RecyclerView.class);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    /**
     * A chat's sticker panel → the store (as its store button opens it): a pack downloaded; the server gets a newer
     * version of it (one sticker more); the next day's list offers the update, which brings it to the store and the panel.
     */
    @Test
    public void stickerPackUpdate() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", java.util.Map.of("token", "host-token-an")).value);
        MochaSDK.openChat(dart.activity, "0912000002", "Tran Thi Binh");
        MainChatActivity inbox = Robolectric.buildActivity(MainChatActivity.class, shadowOf(dart.activity).getNextStartedActivity())
                .setup().get();
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof ChatFragment && DartSide.top(inbox).getView() != null, 10_000));
        View chat = DartSide.top(inbox).requireView();
        chat.findViewById(R.id.icEmoji).performClick();
        ViewPager2[] pages = new ViewPager2[1];
        assertTrue(DartSide.waitFor(() -> (pages[0] = find(chat, ViewPager2.class)) != null && pages[0].getAdapter() != null && pages[0].getAdapter().getItemCount() > 1, 10_000));

        MochaSDKDB db = MochaSDKDB.Companion.getInstance(app);
        ExtensionsKt.openStickerStoreScreen(inbox);
        assertTrue(DartSide.waitFor(() -> storeTab(inbox) != null, 5_000));
        RecyclerView list = storeTab(inbox).requireView().findViewById(R.id.rcv_sticker);
        assertTrue(DartSide.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2, 10_000));
        tap(list.getChildAt(0).findViewById(R.id.iv_state_sticker));
        assertTrue(DartSide.waitFor(() -> db(() -> db.stickerDao().getStickersCollection(1L)).size() == 3, 15_000));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_update).getVisibility());
        back(inbox);
        assertTrue(DartSide.waitFor(() -> panelStickers(pages[0]) == 3, 5_000));

        // The server's new version of pack 1; the next day the store asks for the packs again.
        JsonObject dots = servers.store.dataArray("stickerPacks").get(0).getAsJsonObject();
        dots.addProperty("modifyItem", 2);
        JsonObject fourth = new JsonObject();
        fourth.addProperty("stickerId", 4);
        fourth.addProperty("color", "#000000");
        dots.getAsJsonArray("stickers").add(fourth);
        com.jalrolix.core.utils.SharePreferenceUtil.Companion.getInstance(app).getTimeFetchData().edit()
                .putInt("sticker_collection", -1).commit();
        ExtensionsKt.openStickerStoreScreen(inbox);
        assertTrue(DartSide.waitFor(() -> storeTab(inbox) != null, 5_000));
        RecyclerView again = storeTab(inbox).requireView().findViewById(R.id.rcv_sticker);
        assertTrue(DartSide.waitFor(() -> again.getChildCount() == 2
                && again.getChildAt(0).findViewById(R.id.tv_update).getVisibility() == View.VISIBLE, 10_000));
        // The pack's preview: still downloaded, its button offers the update, which brings one row per sticker of
        // the new version; the store then shows the pack current, and the chat's panel shows the new sticker.
        tap(again.getChildAt(0).findViewById(R.id.layout_root));
        assertTrue(DartSide.top(inbox) instanceof StickerPreviewFragment);
        TextView button = DartSide.top(inbox).requireView().findViewById(R.id.btn_download_sticker);
        assertTrue(DartSide.waitFor(() -> app.getString(R.string.ms_update_sticker).equals(button.getText().toString()), 5_000));
        tap(button);
        assertTrue(DartSide.waitFor(() -> db(() -> db.stickerDao().getStickersCollection(1L)).size() == 4, 15_000));
        assertTrue(DartSide.waitFor(() -> app.getString(R.string.ms_delete).equals(button.getText().toString()), 5_000));
        back(inbox);
        assertTrue(DartSide.waitFor(() -> frame() && again.getChildAt(0).findViewById(R.id.tv_update).getVisibility() == View.GONE, 5_000));
        back(inbox);
        assertTrue(DartSide.waitFor(() -> panelStickers(pages[0]) == 4, 5_000));
    }

    /** The device's address book as the contacts provider serves it: two of the data file's users under their names. */
    public static class DeviceContacts extends android.content.ContentProvider {
        static final String[][] ROWS = {{"Binh Tran", "0912 000 002"}, {"Cuong Le", "+84912000003"}};

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            boolean phones = uri.getPath().contains("phones");
            for (int i = 0; i < ROWS.length; i++) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case "_id": values[c] = phones ? 100 + i : i + 1; break;
                        case "contact_id": values[c] = i + 1; break;
                        case "display_name": values[c] = ROWS[i][0]; break;
                        case "data1": values[c] = ROWS[i][1]; break;
                        default: values[c] = 0;
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** The search screen's list (made when it first shows rows), once it shows count rows. */
    private static RecyclerView searchRows(MainChatActivity inbox, int count) {
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("search rows " + count, DartSide.waitFor(() -> frame() && DartSide.top(inbox) instanceof SearchFragment
                && (list[0] = find(DartSide.top(inbox).requireView(), RecyclerView.class)) != null
                && list[0].getVisibility() == View.VISIBLE && list[0].getChildCount() == count, 5_000));
        return list[0];
    }

    /** Searches contacts by name from the inbox's search; opening a hit opens its chat and keeps it in the history. */
    private static void searchAndOpen(MainChatActivity inbox, String name, String number) {
        tap(inbox.findViewById(R.id.icSearch));
        ((SearchFragment) DartSide.top(inbox)).editSearch.setText(name);
        RecyclerView hits = searchRows(inbox, 1);
        assertTrue(GroupText.of(hits.getChildAt(0)).contains(name + "|" + number + "|"));
        tap(hits.getChildAt(0));
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof ChatFragment, 5_000));
        assertEquals(number, ((ChatFragment) DartSide.top(inbox)).getConversationKey());
        inbox.getSupportFragmentManager().popBackStackImmediate();
        inbox.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Contacts searched by name open their chats; the history lists both, and its row's clear icon drops one. */
    @Test
    public void searchContactsByNameAndDeleteOneFromHistory() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        MainChatActivity inbox = new DartSide().openInbox("host-token-an");
        ContactHandler contacts = ContactHandler.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(() -> {
            PhoneNumber c = contacts.findPhoneNumberInMem("0912000003", "");
            PhoneNumber b = contacts.findPhoneNumberInMem("0912000002", "");
            return c != null && c.isReeng() && b != null && b.isReeng();
        }, 15_000));

        searchAndOpen(inbox, "Cuong Le", "0912000003");
        searchAndOpen(inbox, "Binh Tran", "0912000002");
        MochaSDKDB db = MochaSDKDB.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(() -> db(() -> db.searchHistoryDao().getAllHistory()).size() == 2, 5_000));

        // The history: its title row, then the latest first; the first entry's clear icon removes it, row and all.
        tap(inbox.findViewById(R.id.icSearch));
        RecyclerView history = searchRows(inbox, 3);
        android.view.ViewGroup latest = (android.view.ViewGroup) history.getChildAt(1);
        assertTrue(GroupText.of(latest).contains("Binh Tran"));
        tap(latest.getChildAt(latest.getChildCount() - 1)); // the row's clear icon, its last view
        assertTrue(DartSide.waitFor(() -> db(() -> db.searchHistoryDao().getAllHistory()).size() == 1, 5_000));
        RecyclerView left = searchRows(inbox, 2);
        assertTrue(GroupText.of((android.view.ViewGroup) left.getChildAt(1)).contains("Cuong Le"));
    }

    /** The texts a view group shows. */
    private static class GroupText {
        static String of(View view) {
            if (view instanceof TextView) return ((TextView) view).getText() + "|";
            StringBuilder all = new StringBuilder();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) all.append(of(((android.view.ViewGroup) view).getChildAt(i)));
            }
            return all.toString();
        }
    }
}
