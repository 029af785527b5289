/*
 * Runs message backups for this SDK: an automatic check that decides whether a backup is due, plus
 * thin wrappers that start, cancel or query a backup through the shared DBExporter instance. The
 * automatic path reads its settings and the last backup time from encrypted preferences and then
 * compares calendar fields of now and the last backup. It hands the export to DBExporter with no
 * listener. Backup errors are reported to the server over the XMPP connection from a separate
 * background thread.
 */
package com.jalrolix.mochasdknew.backup_restore.backup;

import android.content.Context;

import com.jalrolix.core.utils.CoreUtils;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.util.Log;
import com.jalrolix.util.LogDebugHelper;

import java.util.Calendar;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQBackupMsg;

public class BackupManager {
    public static final String TAG = "BackupManager";

    /**
     * Returns without doing anything when the context is null, when offline, when the Wi-Fi-only
     * rule blocks mobile data, or when auto backup is off. The Wi-Fi-only setting defaults to true
     * and the auto type defaults to 1, which is daily.
     */
    public static void autoBackupMessage(Context context) {
        if (context == null) return;
        if (!CoreUtils.isOnline(context)) {
            return;
        }
        EncryptSharePreferenceUtil preferences = EncryptSharePreferenceUtil.Companion.getInstance(context);
        // skip when restricted to wifi and currently on mobile data
        if (preferences.getBoolean("ms_backup_setting_network_only_wifi", true)
                && "MOBILE".equals(LogDebugHelper.checkTypeConnection(context))) {
            return;
        }
        try {
            int backupTime = preferences.getInt("ms_backup_setting_auto_type", 1);
            if (backupTime == BackupUtils.BACKUP_AUTO_TYPE_OFF) return;
            long lastTimeBackup = preferences.getLong("ms_backup_last_time", 0L);
            // A stored time equal to or later than the current clock skips backup entirely; with
            // no stored time the default 0 falls in 1970, so the year check below starts a backup
            // at once.
            if (lastTimeBackup >= System.currentTimeMillis()) return;
            Calendar now = Calendar.getInstance();
            int nowDayOfYear = now.get(Calendar.DAY_OF_YEAR);
            int nowWeekOfYear = now.get(Calendar.WEEK_OF_YEAR);
            int nowMonthOfYear = now.get(Calendar.MONTH) + 1;
            int nowYearOfYear = now.get(Calendar.YEAR);
            Calendar lastBackup = Calendar.getInstance();
            lastBackup.setTimeInMillis(lastTimeBackup);
            int lastBackupDayOfYear = lastBackup.get(Calendar.DAY_OF_YEAR);
            int lastBackupWeekOfYear = lastBackup.get(Calendar.WEEK_OF_YEAR);
            int lastBackupMonthOfYear = lastBackup.get(Calendar.MONTH) + 1;
            int lastBackupYearOfYear = lastBackup.get(Calendar.YEAR);
            // Checks go from the largest unit down, and each branch returns after one backup. A
            // change of year or month backs up for every enabled type, a change of week only for
            // weekly or daily, and a change of day only for daily. Example: last backup on day 69
            // and now day 70 of the same month and week; daily backs up, weekly and monthly do
            // not.
            if (nowYearOfYear > lastBackupYearOfYear) {
                doAutoBackup(context, preferences);
                return;
            }
            if (nowMonthOfYear > lastBackupMonthOfYear) {
                doAutoBackup(context, preferences);
                return;
            }
            if (nowWeekOfYear > lastBackupWeekOfYear) {
                if (backupTime == BackupUtils.BACKUP_AUTO_TYPE_WEEKLY || backupTime == BackupUtils.BACKUP_AUTO_TYPE_DAILY) {
                    doAutoBackup(context, preferences);
                    return;
                }
            }
            if (nowDayOfYear > lastBackupDayOfYear) {
                if (backupTime == BackupUtils.BACKUP_AUTO_TYPE_DAILY) {
                    doAutoBackup(context, preferences);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "autoBackupMessage: Exception! ", ex);
        }
    }

    /**
     * Repeats the Wi-Fi-only check against the current connection type before starting the export,
     * with a null listener and 0 as the second argument.
     */
    private static void doAutoBackup(Context context, EncryptSharePreferenceUtil preferences) {
        if (preferences == null) {
            return;
        }
        if (preferences.getBoolean("ms_backup_setting_network_only_wifi", true)
                && "MOBILE".equals(LogDebugHelper.checkTypeConnection(context))) {
            return;
        }
        DBExporter.getInstance().exportMessageAndThread(null, 0);
    }

    public static void doBackup(DBExporter.BackupProgressListener backupListener, int syncDesktop) {
        DBExporter.getInstance().exportMessageAndThread(backupListener, syncDesktop);
    }

    public static void cancelBackup() {
        DBExporter.getInstance().cancelBackup();
    }

    public static void clearBackupFailData() {
        DBExporter.clearData();
    }

    public static boolean isBackupInProgress() {
        return DBExporter.getInstance().isExporting();
    }

    /**
     * Does nothing when the SDK has no context or XMPP is not authenticated. Otherwise sends a SET
     * IQ carrying the error code on a new low-priority thread without waiting for a reply, and a
     * send failure is only logged.
     */
    public static void sendIQBackUpError(final int error) {
        Context applicationContext = MochaSDKManager.Companion.getInstance().getContext();
        if (applicationContext == null) return;
        final XMPPManager xmppManager = XMPPManager.Companion.getInstance(applicationContext);
        if (!xmppManager.isAuthenticated()) {
            return;
        }
        Thread xmppThread = new Thread(new Runnable() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                IQBackupMsg iqError = new IQBackupMsg();
                iqError.setType(IQ.Type.SET);
                iqError.setErrorCode(error);
                try {
                    xmppManager.sendPacketNoWaitResponse(iqError);
                } catch (Exception ex) {
                    Log.e(TAG, "S----------error sendIQBackUpError", ex);
                }
            }
        });
        xmppThread.start();
    }

}
