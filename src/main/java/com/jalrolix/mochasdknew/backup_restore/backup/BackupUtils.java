/*
 * Holds backup constants and helpers: the auto backup schedule codes that BackupManager compares
 * against the stored setting, result codes, conversion of a conversation into a backup model,
 * single-file zipping and a free-space check on the internal data partition. The helpers keep no
 * state between calls.
 */
package com.jalrolix.mochasdknew.backup_restore.backup;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.backup_restore.BackupConversationModel;
import com.jalrolix.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupUtils {
    public static final String TAG = "BackupUtils";

    /**
     * Auto backup schedule codes, matched against the stored auto type setting.
     */
    public static final int BACKUP_AUTO_TYPE_OFF = 0;
    public static final int BACKUP_AUTO_TYPE_DAILY = 1;
    public static final int BACKUP_AUTO_TYPE_WEEKLY = 2;
    public static final int BACKUP_AUTO_TYPE_MONTHLY = 3;

    /**
     * Backup result codes: 1 for success, 0 for nothing to back up, negative values for the kinds
     * of failure.
     */
    public static final int BACKUP_CODE_SUCCESSFULLY = 1;
    public static final int BACKUP_CODE_NO_MESSAGES = 0;
    public static final int BACKUP_CODE_FAIL_IOEXCEPTION = -1;
    public static final int BACKUP_CODE_FAIL_EXCEPTION = -2;
    public static final int BACKUP_CODE_FAIL_UPLOAD = -3;
    public static final int BACKUP_CODE_FAIL_NOT_ENOUGH_MEMORY = -4;

    /**
     * The conversation must not be null. Its type is stored shifted by 100, so type 2 becomes 102.
     * Members are joined with commas and no trailing comma, so [a, b] becomes "a,b". Each admin is
     * followed by a comma, so [x, y] becomes "x,y,". Null or empty lists give "".
     */
    public static BackupConversationModel convertToBackupThreadMessageModel(Conversation threadMessage) {
        BackupConversationModel model = new BackupConversationModel();
        model.setName(threadMessage.getGroupName());
        model.setState(threadMessage.getState());
        model.setType(threadMessage.getType() + 100);
        String members = "";
        if (threadMessage.getMembers() != null && threadMessage.getMembers().size() > 0) {
            int size = threadMessage.getMembers().size();
            for (int i = 0; i < size; i++) {
                members += threadMessage.getMembers().get(i);
                if (i < size - 1) {
                    members += ",";
                }
            }
        }
        model.setSvId(threadMessage.getConversationKey());
        model.setNumbers(members);
        model.setUnread(threadMessage.getMessageUnread());
        model.settChange(threadMessage.getLastChangeThread());
        model.setDraft(threadMessage.getDraftMessage());
        model.setAvt(threadMessage.getAvatar());
        String admins = "";
        if (threadMessage.getAdmins() != null && threadMessage.getAdmins().size() > 0) {
            for (String admin : threadMessage.getAdmins()) {
                admins += admin + ",";
            }
        }
        model.setAdmins(admins);
        model.setCls(threadMessage.getGroupClass());
        return model;
    }

    /**
     * Writes srcFile into desFile as a zip archive with one entry named nameFileInZip, copying in
     * 4096-byte chunks. A FileNotFoundException for either file is logged and not thrown, so the
     * method returns normally. Other read or write IOExceptions propagate after the finally block.
     */
    public static void zipFile(File srcFile, File desFile, String nameFileInZip) throws IOException {
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        ZipOutputStream out = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            byte data[] = new byte[4096];
            int count;
            fos = new FileOutputStream(desFile);
            bos = new BufferedOutputStream(fos);
            out = new ZipOutputStream(bos);

            fis = new FileInputStream(srcFile);
            bis = new BufferedInputStream(fis, 4096);
            ZipEntry entry = new ZipEntry(nameFileInZip);
            out.putNextEntry(entry);
            while ((count = bis.read(data, 0, 4096)) != -1) {
                out.write(data, 0, count);
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "FileNotFoundException", ex);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            IOException closeError = null;
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "Exception", ex);
                closeError = ex;
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            // Only an IOException from closing the zip stream is rethrown, after every stream has
            // been closed, because a failure there leaves an incomplete archive. If this throw
            // happens, it replaces any exception already leaving the try block.
            if (closeError != null) {
                throw closeError;
            }
        }
    }

    /**
     * Returns the free bytes on the data partition as block size times available blocks. Any
     * exception gives 0, which callers cannot tell apart from a full disk.
     */
    public static long getAvailableInternalMemorySize() {
        try {
            final File path = Environment.getDataDirectory();
            final StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                // Both ints are widened to long before multiplying, because 4096 bytes times
                // 1,000,000 blocks is 4,096,000,000, which would overflow an int (maximum
                // 2,147,483,647).
                return (long) (stat.getBlockSize()) * (long) (stat.getAvailableBlocks());
            }
        } catch (Exception e) {
            return 0L;
        }
    }
}
