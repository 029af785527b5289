package com.jalrolix.mochasdknew.ui.backup_message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.backup_restore.backup.BackupUtils;
import com.jalrolix.mochasdknew.backup_restore.backup.DBExporter;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.dialog.DialogOptionBackupFrequency;
import com.jalrolix.mochasdknew.ui.dialog.DialogOptionBackupVia;
import com.jalrolix.mochasdknew.ui.restore_message.RestoreMessageActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings → backup now uploads the chats; on a clean install the restore screen brings them back, after telling of a
 * failed download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupRestoreTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    private static MainChatActivity openInbox(DartSide dart) {
        assertEquals(true, dart.mocha("open_inbox_chat", Map.of("token", "host-token-an")).value);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        return Robolectric.buildActivity(MainChatActivity.class, started).setup().get();
    }

    private static boolean hasMessage(String from, String text) {
        return message(from, text) != null;
    }

    private static Message message(String from, String text) {
        ExecutorService db = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        try {
            return db.submit(() -> MochaSDKDB.Companion.getInstance(RuntimeEnvironment.getApplication()).messageDao()
                    .getMessageByConversation(from)).get().stream().filter(m -> text.equals(m.getContent())).findFirst().orElse(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            db.shutdown();
        }
    }

    /** Checks an option of the open dialog of that type and confirms it. */
    private static void pick(MainChatActivity inbox, Class<? extends Fragment> dialog, int option) {
        Fragment open = inbox.getSupportFragmentManager().getFragments().stream().filter(dialog::isInstance).findFirst().orElseThrow();
        ((RadioButton) open.requireView().findViewById(option)).setChecked(true);
        open.requireView().findViewById(R.id.btnRight).performClick();
        DartSide.waitFor(() -> false, 100);
    }

    /** Tells what the backup reported; the user cancels it when its upload starts if asked to. */
    private static DBExporter.BackupProgressListener listener(List<String> heard, boolean cancelOnUpload) {
        return new DBExporter.BackupProgressListener() {
            @Override public void onStartBackup() {}
            @Override public void onBackupProgress(int progress) {}
            @Override public void onBackupUploadProgress(int progress) {
                if (cancelOnUpload && progress == 0) DBExporter.getInstance().cancelBackup();
            }
            @Override public void onBackupComplete() { heard.add("complete"); }
            @Override public void onBackupFail(int errorCode) { heard.add("code " + errorCode); }
            @Override public void onBackupFail(String errorDesc) { heard.add(errorDesc); }
        };
    }

    @Test
    public void backUpThenRestoreOnACleanInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        MainChatActivity inbox = openInbox(dart);
        // The login hands the user's profile to the server (setUserInfo).
        assertTrue(DartSide.waitFor(() -> servers.store.user("0912000001").info != null, 5_000));
        Peer cuong = new Peer(servers, "0912000003");
        cuong.sendText("0912000001", "Keep this");
        assertTrue(DartSide.waitFor(() -> hasMessage("0912000003", "Keep this"), 15_000));
        // Forwarded to Binh (the share sheet's Send), the copy is the user's own.
        Message kept = message("0912000003", "Keep this");
        Executors.newSingleThreadExecutor().submit(() -> MessageHandlerImp.Companion.getInstance(app).forwardMessage("0912000002", kept)).get();
        assertTrue(DartSide.waitFor(() -> hasMessage("0912000002", "Keep this"), 5_000));

        DartSide.waitFor(() -> false, 200);
        inbox.findViewById(R.id.icSetting).performClick();
        DartSide.waitFor(() -> false, 200);
        inbox.findViewById(R.id.backupMessage).performClick();
        DartSide.waitFor(() -> false, 200);
        Fragment shown = inbox.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        assertTrue(String.valueOf(shown), shown instanceof BackupMessageFragment);
        shown.requireView().findViewById(R.id.btnBackup).performClick();
        assertTrue(DartSide.waitFor(() -> !servers.store.backups.getOrDefault("0912000001", java.util.List.of()).isEmpty(), 20_000));
        EncryptSharePreferenceUtil prefs = EncryptSharePreferenceUtil.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(() -> prefs.getLong("ms_backup_last_time", 0L) > 0, 5_000));
        // The storage is full: every write of the backup text fails, and the backup says so: no room left.
        assertTrue(DartSide.waitFor(() -> !DBExporter.getInstance().isExporting(), 5_000));
        List<String> heard = new CopyOnWriteArrayList<>();
        MochaSDKManager.Companion.getInstance().setContext(new ContextWrapper(app) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(new File(getFilesDir(), name), true) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        throw new IOException("No space left on device");
                    }
                };
            }
        });
        DBExporter.getInstance().exportMessageAndThread(listener(heard, false), 0);
        assertTrue(DartSide.waitFor(() -> !heard.isEmpty(), 10_000));
        MochaSDKManager.Companion.getInstance().setContext(app);
        assertEquals(List.of("code " + BackupUtils.BACKUP_CODE_FAIL_NOT_ENOUGH_MEMORY), heard);
        // A cancel while the upload runs is told as such, and nothing after it.
        heard.clear();
        DBExporter.getInstance().exportMessageAndThread(listener(heard, true), 0);
        assertTrue(DartSide.waitFor(() -> !heard.isEmpty(), 10_000));
        DartSide.waitFor(() -> heard.size() > 1, 1_000);
        assertEquals(List.of("Backup was cancelled!"), heard);
        // The automatic backup's frequency (weekly) and network (any) options.
        View fragmentView = shown.requireView();
        fragmentView.findViewById(R.id.viewAutoBackup).performClick();
        DartSide.waitFor(() -> false, 100);
        pick(inbox, DialogOptionBackupFrequency.class, R.id.radioThree);
        assertEquals(2, prefs.getInt("ms_backup_setting_auto_type", 1));
        fragmentView.findViewById(R.id.viewBackupVia).performClick();
        DartSide.waitFor(() -> false, 100);
        pick(inbox, DialogOptionBackupVia.class, R.id.radioTwo);
        assertFalse(prefs.getBoolean("ms_backup_setting_network_only_wifi", true));
        inbox.finish();

        // A clean install: the host logs out, the app's data is gone, the user logs in again.
        dart.call(dart.activity.MOCHA_CHANNEL, "log_out", null, 0);
        DartSide.waitFor(() -> !servers.store.user("0912000001").online, 10_000);
        Executors.newSingleThreadExecutor().submit(() -> MochaSDKManager.Companion.getInstance().clearDataWhenNewUser()).get();
        assertTrue(!hasMessage("0912000003", "Keep this"));
        // The inbox screen is made once the SDK has loaded and the login's backup check has kept what it found.
        assertEquals(true, dart.mocha("open_inbox_chat", Map.of("token", "host-token-an")).value);
        Intent second = shadowOf(dart.activity).getNextStartedActivity();
        assertTrue(DartSide.waitFor(() -> MochaSDKManager.Companion.getInstance().isLoadedData()
                && EncryptSharePreferenceUtil.Companion.getInstance(app).getString("ms_backup_data") != null, 10_000));
        inbox = Robolectric.buildActivity(MainChatActivity.class, second).setup().get();
        Intent[] started = new Intent[1]; // the inbox may ask for a permission first; the backup list comes from the server
        MainChatActivity opened = inbox;
        assertTrue(DartSide.waitFor(() -> {
            for (Intent next; (next = shadowOf(opened).getNextStartedActivity()) != null; ) if (next.getComponent() != null) started[0] = next;
            return started[0] != null;
        }, 10_000));
        Intent restore = started[0];
        assertEquals(RestoreMessageActivity.class.getName(), restore.getComponent().getClassName());
        RestoreMessageActivity screen = Robolectric.buildActivity(RestoreMessageActivity.class, restore).setup().get();
        // The file is gone from the server for a moment: the download fails and says so.
        String fileId = servers.store.backups.get("0912000001").get(0).get("path").getAsString().split("/")[1];
        Store.StoredFile file = servers.store.files.remove(fileId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a device's clock is past the click guard
        screen.findViewById(R.id.btnRestore).performClick();
        TextView title = screen.findViewById(R.id.tvTitle);
        assertTrue(DartSide.waitFor(() -> app.getString(R.string.ms_restore_error).equals(title.getText().toString()), 10_000));
        servers.store.files.put(fileId, file);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnRestore).performClick();
        assertTrue(DartSide.waitFor(() -> hasMessage("0912000003", "Keep this"), 20_000));
        assertTrue(DartSide.waitFor(() -> app.getString(R.string.ms_restored_successfully).equals(title.getText().toString()), 10_000));
        // The forwarded copy comes back as sent; the summary tells what came back: two messages, in two conversations.
        assertEquals(0, message("0912000002", "Keep this").getDirection());
        assertEquals(app.getString(R.string.ms_restore_result_22, 2, 2), ((TextView) screen.findViewById(R.id.tvDesc)).getText().toString());
    }
}
