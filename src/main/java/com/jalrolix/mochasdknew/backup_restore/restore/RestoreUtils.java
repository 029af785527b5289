/*
 * Turns backed-up conversation records into Conversation objects and unpacks a backup zip archive
 * into the app's files directory. Both methods read the Android context from the MochaSDKManager
 * singleton, so they only persist or extract anything after the SDK has been given a context.
 * convertToThreadMessage saves each restored conversation through ConversationHandler.
 * unzipToInternalStorage writes the archive's entries to disk. Neither method throws: failures are
 * caught and the work done up to that point is kept.
 */
package com.jalrolix.mochasdknew.backup_restore.restore;

import android.content.Context;
import android.text.TextUtils;

import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.backup_restore.BackupConversationModel;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreUtils {
    public static final String TAG = RestoreUtils.class.getSimpleName();

    /**
     * Builds the conversation field by field and returns it even if a step throws, so the caller
     * may get a partly filled, unsaved object. The type arithmetic works like this: a stored type
     * of 101 becomes 1.
     */
    public static Conversation convertToThreadMessage(BackupConversationModel model) {
        // backed-up conversation types are stored with an offset of 100
        Conversation res = new Conversation(model.getType() - 100);
        try {
            res.setTimeUpdate(0);
            res.setGroupName(model.getName());
            res.setState(model.getState());
            res.setConversationKey(model.getSvId());
            // Members are a comma-separated string: "0901,0902" gives two members. Inner empty
            // tokens stay, but String.split drops trailing empty ones. When the string is null or
            // empty, no members are set.
            if (!TextUtils.isEmpty(model.getNumbers())) {
                ArrayList<String> listPhoneMsisdn = new ArrayList<>();
                String numbers = model.getNumbers();
                String[] arrPhoneMsisdn = numbers.split(",");
                for (String s : arrPhoneMsisdn) {
                    listPhoneMsisdn.add(s);
                }
                res.setMembers(listPhoneMsisdn);
            }

            res.setMessageUnread(0);
            res.setDraftMessage(model.getDraft());
            res.setAvatar(model.getAvt());

            // Admins are parsed the same way as members. An empty string leaves admins unset.
            if (!TextUtils.isEmpty(model.getAdmins())) {
                ArrayList<String> listAdmin = new ArrayList<>();
                String admins = model.getAdmins();
                String[] arrAd = admins.split(",");
                for (String ad : arrAd) {
                    listAdmin.add(ad);
                }
                res.setAdmins(listAdmin);
            }

            res.setGroupClass(model.getCls());

            Context context = MochaSDKManager.Companion.getInstance().getContext();
            // Without a context the conversation is returned without being inserted.
            if (context != null) {
                // The type is checked after the offset is removed, so a backed-up type of 101 gets
                // state 1. This overrides the state copied from the model.
                if (res.getType() == 1) {
                    res.setState(1);
                }
                // The handler's return value replaces res, so callers get whatever instance the
                // handler hands back.
                res = ConversationHandler.Companion.getInstance(context).insertRestoredConversation(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Copies each archive entry to a path under the app's files directory, overwriting files that
     * already exist. It returns quietly when no context is set.
     */
    public static void unzipToInternalStorage(File zipFile) {
        Context context = MochaSDKManager.Companion.getInstance().getContext();
        if (context == null) {
            return;
        }
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            int size;
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry ze;
            File parentFile = context.getFilesDir();
            // The trailing separator makes the prefix check below match only paths inside the
            // directory, not a sibling such as "files2".
            String parentPath = parentFile.getCanonicalPath() + File.separator;

            while ((ze = zipInputStream.getNextEntry()) != null) {
                // skip entries that would resolve outside the files directory
                File target = new File(parentFile, ze.getName());
                // Canonical paths resolve ".." and links, so an entry like "../x" is skipped
                // rather than written.
                if (!target.getCanonicalPath().startsWith(parentPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    if (!target.isDirectory()) {
                        target.mkdirs();
                    }
                } else {

                    // Parent directories are only created for directory entries. A file entry
                    // whose folder does not exist makes this constructor throw, and extraction of
                    // all later entries stops.
                    FileOutputStream fileOutputStream = new FileOutputStream(target);
                    try {
                        // read returns -1 at the end of the current entry, not the whole archive.
                        while ((size = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, size);
                        }

                        zipInputStream.closeEntry();
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }

        } catch (Exception ex) {
            // a failed restore is ignored; the streams are closed below
        } finally {
            // Closing the zip stream also closes the wrapped file stream, so the second close has
            // nothing left to release.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "unzipToInternalStorage Exception", e);
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "unzipToInternalStorage Exception", e);
                }
            }
        }
    }
}
