package com.jalrolix.mochasdknew.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.backup_restore.backup.BackupManager;
import com.jalrolix.mochasdknew.backup_restore.backup.DBExporter;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.login.LoginActivity;
import com.jalrolix.mochasdknew.ui.survey.CreateSurveyFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules under the More panel's jobs: the login number and terms, the automatic backup's schedule and network, a poll's
 * options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoreRulesTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** Continue needs a valid number (in any of its forms) and the terms box, and follows both as they change. */
    @Test
    public void loginNumberAndTerms() {
        new DartSide(); // the host app as Android starts it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edtPhone);
        CheckBox terms = login.findViewById(R.id.cbTerm);
        View cont = login.findViewById(R.id.btnContinue);
        terms.setChecked(true);
        for (String valid : new String[] {"0912000002", "+84912000002", "84912000002", "+84 912 000 002"}) {
            phone.setText("");
            phone.setText(valid);
            assertTrue(valid, cont.isEnabled());
        }
        for (String invalid : new String[] {"091200000", "0000000000", "09120000021234", "+1912000002"}) {
            phone.setText("0912000002");
            phone.setText(invalid);
            assertFalse(invalid, cont.isEnabled());
        }
        // A valid number without the terms, then with them again.
        phone.setText("0912000002");
        terms.setChecked(false);
        assertFalse(cont.isEnabled());
        terms.setChecked(true);
        assertTrue(cont.isEnabled());
    }

    /** Whether the conversation list's automatic backup starts an export now, for a schedule, the last backup and the network. */
    private static boolean autoBackupStarts(Context app, int schedule, long lastBackup, boolean onlyWifi, String network) throws Exception {
        EncryptSharePreferenceUtil prefs = EncryptSharePreferenceUtil.Companion.getInstance(app);
        prefs.putInt("ms_backup_setting_auto_type", schedule);
        prefs.putLong("ms_backup_last_time", lastBackup);
        prefs.putBoolean("ms_backup_setting_network_only_wifi", onlyWifi);
        NetworkInfo connected = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "WIFI".equals(network) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(connected, "mTypeName", network); // as a device names it
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected);
        BackupManager.autoBackupMessage(app);
        // The export started is the exporter's task; it is stopped before it runs.
        Field task = DBExporter.class.getDeclaredField("mDbExportAsync");
        task.setAccessible(true);
        AsyncTask<?, ?, ?> started = (AsyncTask<?, ?, ?>) task.get(DBExporter.getInstance());
        if (started == null) return false;
        started.cancel(true);
        task.set(DBExporter.getInstance(), null);
        return true;
    }

    @Test
    public void automaticBackupFollowsScheduleAndNetwork() throws Exception {
        new DartSide(); // the host app as Android starts it
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        long day = 24 * 3600_000L;
        String wifi = "WIFI";
        String mobile = "MOBILE";
        // Schedules (0 off, 1 daily, 2 weekly, 3 monthly) against the last backup.
        assertFalse(autoBackupStarts(app, 0, 0L, true, wifi));
        assertTrue(autoBackupStarts(app, 1, 0L, true, wifi)); // never backed up
        assertTrue(autoBackupStarts(app, 1, now - day, true, wifi));
        assertFalse(autoBackupStarts(app, 1, now - 1_000, true, wifi));
        assertTrue(autoBackupStarts(app, 2, now - 8 * day, true, wifi));
        assertFalse(autoBackupStarts(app, 3, now - 1_000, true, wifi));
        assertTrue(autoBackupStarts(app, 3, now - 40 * day, true, wifi));
        assertFalse(autoBackupStarts(app, 1, now + day, true, wifi)); // a last backup after now (the clock moved)
        // Network: "wifi only" waits on mobile data; "any network" does not.
        assertFalse(autoBackupStarts(app, 1, now - day, true, mobile));
        assertTrue(autoBackupStarts(app, 1, now - day, false, mobile));
    }

    /** A poll's options: an added option left blank stops the create, and nothing reaches the server. */
    @Test
    public void pollOptionsMustNotBeBlank() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainChatActivity inbox = new DartSide().openInbox("host-token-an");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        String group = Executors.newSingleThreadExecutor().submit(() -> {
            List<String> members = new ArrayList<>(List.of("0912000002", "0912000003"));
            assertEquals(200, conversations.sendIQCreateGroup("Trip", members).getCode());
            return conversations.getConversationMap().keySet().stream().filter(servers.store.groups::containsKey).findFirst().orElseThrow();
        }).get();
        inbox.addFragmentWithSlide(CreateSurveyFragment.Companion.newInstance(group), true, null);
        DartSide.waitFor(() -> false, 100);
        Fragment create = DartSide.top(inbox);
        View screen = create.requireView();
        ((EditText) screen.findViewById(R.id.edtTitleSurvey)).setText("Where to?");
        ((EditText) screen.findViewById(R.id.edtOption1)).setText("Beach");
        ((EditText) screen.findViewById(R.id.edtOption2)).setText("Hills");
        screen.findViewById(R.id.tvAddOption).performClick();
        android.view.ViewGroup options = screen.findViewById(R.id.viewOption);
        assertEquals(3, options.getChildCount());
        ((EditText) options.getChildAt(2)).setText("   ");
        screen.findViewById(R.id.btnCreateSurvey).performClick();
        assertEquals(app.getString(R.string.ms_option_can_not_empty), ShadowToast.getTextOfLatestToast());
        DartSide.waitFor(() -> false, 500);
        assertTrue(servers.store.polls.isEmpty());
        assertTrue(DartSide.top(inbox) instanceof CreateSurveyFragment);
    }
}
