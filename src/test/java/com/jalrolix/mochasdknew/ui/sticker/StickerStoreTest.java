/*
 * Starts the local servers once from example/data.json, opens the inbox with host-token-an and
 * goes to the sticker store, waiting until its list shows two rows. Clicking the first row's state
 * icon downloads that pack, and the test polls the database until collection 1 holds three
 * stickers. It then opens the first row's preview and checks the pack name. Collection 2 is
 * downloaded through StickerManager while the preview is open. Finally the preview's button and a
 * confirm dialog delete pack 1, which the test confirms by polling until collection 1 has no
 * stickers left.
 */
package com.jalrolix.mochasdknew.ui.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.sticker.StickerManager;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm;
import com.jalrolix.mochasdknew.util.ExtensionsKt;

import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sticker store lists the server's packs; a download unpacks a pack's stickers; its preview shows it and deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerStoreTest {

    /**
     * Assigned once in startServers and kept in a static field for the whole class, though no test
     * here reads it.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /**
     * Searches the activity's fragments for a HomeStickerFragment, then its child fragments for a
     * StickerStoreFragment that is already resumed, and returns the first match.
     */
    private static StickerStoreFragment storeTab(MainChatActivity inbox) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeStickerFragment) {
                for (Fragment tab : f.getChildFragmentManager().getFragments()) {
                    if (tab instanceof StickerStoreFragment && tab.isResumed()) return (StickerStoreFragment) tab;
                }
            }
        }
        // Null means the store tab is not shown or not resumed yet, so callers poll until the
        // result is non-null.
        return null;
    }

    @Test
    public void storeListsAndDownloadsAPack() throws Exception {
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        ExtensionsKt.openStickerStoreScreen(inbox);
        assertTrue(DartSide.waitFor(() -> storeTab(inbox) != null, 5_000));
        RecyclerView list = storeTab(inbox).requireView().findViewById(R.id.rcv_sticker);
        // Both counts must reach 2: the adapter count alone does not mean rows are laid out, and
        // getChildAt(0) below needs an attached row view.
        assertTrue(DartSide.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2, 10_000));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a device's clock is past the click guard
        View row = list.getChildAt(0);
        row.findViewById(R.id.iv_state_sticker).performClick();
        MochaSDKDB db = MochaSDKDB.Companion.getInstance(RuntimeEnvironment.getApplication());
        // Collection 1 is the pack in the first row; three rows in the database mean the download
        // has been unpacked.
        assertTrue(DartSide.waitFor(() -> stickers(db, 1L) == 3, 15_000));

        // The pack's preview (a row tap) shows it; its button deletes the downloaded pack after a confirm.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        list.getChildAt(0).findViewById(R.id.layout_root).performClick();
        // The condition is never true, so this only lets 200 ms pass before the fragment manager
        // is read.
        DartSide.waitFor(() -> false, 200);
        Fragment preview = inbox.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        assertTrue(String.valueOf(preview), preview instanceof StickerPreviewFragment);
        // The first row's pack is named Dots in the seeded data, so the preview belongs to that
        // pack.
        assertEquals("Dots", ((TextView) preview.requireView().findViewById(R.id.tv_sticker_name)).getText().toString());
        // Another pack downloads meanwhile: the preview stays on its own pack.
        StickerManager.Companion.getInstance().downloadStickerCollection(2L);
        assertTrue(DartSide.waitFor(() -> stickers(db, 2L) == 2, 15_000));
        DartSide.waitFor(() -> false, 200);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // On the preview of a downloaded pack this button deletes the pack; it does not download
        // it again.
        preview.requireView().findViewById(R.id.btn_download_sticker).performClick();
        DartSide.waitFor(() -> false, 200);
        // orElseThrow fails the test if the click did not add a DialogConfirm to the activity's
        // fragments.
        DialogConfirm confirm = (DialogConfirm) inbox.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogConfirm).findFirst().orElseThrow();
        confirm.requireView().findViewById(R.id.btnPositive).performClick();
        assertTrue(DartSide.waitFor(() -> stickers(db, 1L) == 0, 10_000));
    }

    /**
     * Runs the DAO query on a new single-thread executor and blocks on its result, so the query
     * runs off the test thread. A null list counts as 0. Any failure is rethrown as
     * AssertionError, so a waitFor condition that calls this stops the test instead of returning
     * false.
     */
    private static int stickers(MochaSDKDB db, long collectionId) {
        try {
            java.util.List<?> got = Executors.newSingleThreadExecutor().submit(() -> db.stickerDao().getStickersCollection(collectionId)).get();
            return got == null ? 0 : got.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
