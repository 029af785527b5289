/*
 * Exports the local conversations and their messages into a backup file in the app's internal
 * storage, then zips it, encrypts the zip, and uploads the result. A singleton DBExporter holds
 * the most recent DBExportAsync task; exportMessageAndThread starts one, and cancelBackup and
 * isExporting read its isRunning flag. The task writes a text file where each conversation is a
 * line of "1" plus JSON, followed by one JSON line per unread message. It then replaces the text
 * file with a zip and the zip with an encrypted file, and on success hands the encrypted file to
 * an IO executor for upload. Progress and the outcome reach the caller through
 * BackupProgressListener.
 */
package com.jalrolix.mochasdknew.backup_restore.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrolix.core.AppExecutors;
import com.jalrolix.core.handler.BackupMessageHandler;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.core.model.Resource;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.database.GsonProvider;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.backup_restore.BackupConversationModel;
import com.jalrolix.mochasdknew.backup_restore.BackupSecurityHelper;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.util.Log;
import com.jalrolix.util.LogDebugHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DBExporter {

    public static final String TAG = "DBExporter";

    /**
     * All three names resolve inside context.getFilesDir(), and clearData deletes exactly these
     * three files.
     */
    public static final String BACKUP_FILE_NAME = "backup_message.txt";
    public static final String BACKUP_ZIP_NAME = "backup_message.zip";
    public static final String BACKUP_ENCRYPT_NAME = "backup_message";

    private static final int LIMIT_COUNT_PER_QUERY_SESSION = 1000;

    private static DBExporter mInstance;
    /**
     * Holds the latest task, or null after cancelBackup. A finished task stays referenced but
     * reports isRunning false, so it does not block a new export.
     */
    private DBExportAsync mDbExportAsync = null;

    private DBExporter() {
        Log.i(TAG, "singleton creator!!");
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static DBExporter getInstance() {
        if (mInstance == null) {
            synchronized (DBExporter.class) {
                if (mInstance == null) {
                    mInstance = new DBExporter();
                }
            }
        }
        return mInstance;
    }

    /**
     * Called before writing, because the text file is opened in append mode and old content would
     * otherwise stay at its start, and again after a cancel. Any exception, for example from a
     * null context, is logged and swallowed.
     */
    public static void clearData() {
        try {
            Context context = MochaSDKManager.Companion.getInstance().getContext();
            File internalFiles = context.getFilesDir();
            File backupTextFile = new File(internalFiles, BACKUP_FILE_NAME);
            File backupZipFile = new File(internalFiles, BACKUP_ZIP_NAME);
            File backupEncryptFile = new File(internalFiles, BACKUP_ENCRYPT_NAME);
            if (backupTextFile.exists()) {
                backupTextFile.delete();
            }
            if (backupZipFile.exists()) {
                backupZipFile.delete();
            }
            if (backupEncryptFile.exists()) {
                backupEncryptFile.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "clearDataBeforeExportDB: Exception", e);
        }
    }

    /**
     * Returns silently, with no listener callback, while a task is running. syncDesktop is passed
     * unchanged to the upload call.
     */
    public void exportMessageAndThread(BackupProgressListener listener, int syncDesktop) {
        if (isExporting()) return;
        mDbExportAsync = new DBExportAsync(listener, syncDesktop);
        // AsyncTask.execute must be called on the main thread, and onPreExecute runs there right
        // away, so onStartBackup is delivered before this method returns.
        mDbExportAsync.execute();
    }

    public void cancelBackup() {
        try {
            if (mDbExportAsync != null && mDbExportAsync.isRunning()) {
                // cancel(true) interrupts the background thread if it is still working. Once that
                // step has finished (the upload runs), AsyncTask calls no onCancelled, so it is
                // called here. Partial files are then removed and the task reference is dropped,
                // so a new export can start.
                if (!mDbExportAsync.cancel(true)) {
                    mDbExportAsync.onCancelled();
                }
                clearData();
                mDbExportAsync = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * isRunning becomes true only when doInBackground starts, and stays true through the upload
     * until an upload callback or a cancel clears it. Between execute() and the start of the
     * background step, this returns false.
     */
    public boolean isExporting() {
        return mDbExportAsync != null && mDbExportAsync.isRunning();
    }

    /**
     * onBackupProgress carries 0 to 100 for the file-writing step and onBackupUploadProgress
     * carries upload percent. The task drops its listener after a final callback, so later events
     * reach nobody.
     */
    public interface BackupProgressListener {
        void onStartBackup();

        void onBackupProgress(int progress);

        void onBackupUploadProgress(int progress);

        void onBackupComplete();

        /**
         * Receives a BackupUtils code, either a failure code from doInBackground or the upload
         * failure code.
         */
        void onBackupFail(int errorCode);

        /**
         * Used for cancellation and for a null context at upload time.
         */
        void onBackupFail(String errorDesc);
    }

    /**
     * Takes no parameters, publishes progress as an integer percent, and returns a BackupUtils
     * result code that onPostExecute turns into either an upload or a failure callback.
     */
    public static class DBExportAsync extends AsyncTask<Void, Integer, Integer> {
        public BackupProgressListener mListener;
        public int syncDesktop;
        /**
         * Written from the background thread, from the main thread (onCancelled and
         * onPostExecute), and from the upload callback.
         */
        public boolean isRunning = false;

        public DBExportAsync(BackupProgressListener listener, int syncDesktop) {
            mListener = listener;
            this.syncDesktop = syncDesktop;
        }

        @Override
        public void onPreExecute() {
            if (mListener != null) {
                mListener.onStartBackup();
            }
            super.onPreExecute();
        }

        /**
         * Returns early without touching any files when there is no context or no messages. Each
         * of the three steps catches its own errors and maps them to a result code.
         */
        @Override
        public Integer doInBackground(Void... params) {
            isRunning = true;
            Context context = MochaSDKManager.Companion.getInstance().getContext();
            if (context == null) {
                return BackupUtils.BACKUP_CODE_FAIL_EXCEPTION;
            }
            File internalFiles = context.getFilesDir();
            // This total is the denominator for progress. It is read before the export, so it can
            // differ from the number of messages actually visited.
            long totalMessage = MessageHandlerImp.Companion.getInstance(context).getTotalMessages();
            if (totalMessage == 0) {
                return BackupUtils.BACKUP_CODE_NO_MESSAGES;
            }

            // Runs only after both early returns, so a failed precondition leaves any earlier
            // backup files in place.
            clearData();

            int numberMessage = 0;
            int numberConversation = 0;
            // Chia thanh 3 buoc: doc data va ghi ra file, zip file backup,
            // ma hoa file thanh file encrypt khong can password.
            // Moi buoc try-catch rieng biet de ghi lai log

            List<Conversation> conversationList;
            try {
                conversationList = ConversationHandler.Companion.getInstance(context).getListConversationBackup();
                // Iterates over a snapshot, so changes to the source list during the long write do
                // not affect this loop.
                CopyOnWriteArrayList<Conversation> conversationCopyOnWriteArrayList =
                        new CopyOnWriteArrayList<>(conversationList);
                if (conversationCopyOnWriteArrayList.size() > 0) {
                    FileOutputStream fileOutputStream = context.openFileOutput(BACKUP_FILE_NAME, Context
                            .MODE_APPEND);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream);
                    PrintWriter outPrinter = new PrintWriter(outputWriter);
                    int currentProgress = 0;
                    for (Conversation conversation : conversationCopyOnWriteArrayList) {
                        numberConversation++;
                        BackupConversationModel model = BackupUtils.convertToBackupThreadMessageModel
                                (conversation);
                        String jsonConversation = GsonProvider.INSTANCE.getGsonInstance().toJson
                                (model);
                        // The leading "1" marks a conversation line. The message lines that follow
                        // belong to that conversation until the next line with this prefix.
                        outPrinter.println("1" + jsonConversation);

                        // Trong moi hoi thoai, lay ra tung message de ghi vao file backup
                        List<Message> messages = conversation.messages;
                        for (Message message : messages) {
                            numberMessage++;
                            // Example: 250 messages visited out of 1000 gives 25. An update is
                            // published only when the whole percent rises, so at most about 100
                            // updates are sent however many messages there are.
                            int calcProgress = (int) ((numberMessage * 1.0f / totalMessage) * 100f);
                            if (calcProgress > currentProgress) {
                                currentProgress = calcProgress;
                                publishProgress(currentProgress);
                            }
                            long readTime = message.getReadTimeSeconds();
                            // Messages with a positive read time are skipped from the file. They
                            // are still counted in numberMessage and in progress, so the counts
                            // cover every visited message, not only those written.
                            if (readTime > 0) {
                                continue;
                            }
                            String strMessage = GsonProvider.INSTANCE.getGsonInstance().toJson
                                    (message.convertToBackupModel(conversation.getType()));
                            outPrinter.println(strMessage);
                        }
                    }
                    outPrinter.close();
                    // The print writer keeps write errors to itself, so a full storage shows here.
                    if (outPrinter.checkError()) {
                        throw new IOException("can not write backup file");
                    }
                    outputWriter.close();
                    fileOutputStream.close();
                }

                // Zero both when the conversation list is empty and when every listed conversation
                // has no messages. In that case the file step ends with no-messages instead of
                // going on to zip.
                if (numberMessage == 0) {
                    return BackupUtils.BACKUP_CODE_NO_MESSAGES;
                }
            } catch (IOException ex) {
                Log.e(TAG, "can not backup thread", ex);
                // An IOException counts as out of space only when less than 10 MiB (10 * 1024 *
                // 1024 = 10485760 bytes) is free after the failure. Otherwise it is reported as a
                // generic IO failure.
                if (BackupUtils.getAvailableInternalMemorySize() < 10 * 1024 * 1024) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBExporter: Khong du bo nho");
                    }
                    return BackupUtils.BACKUP_CODE_FAIL_NOT_ENOUGH_MEMORY;
                }
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: loi " +
                            "BACKUP_CODE_FAIL_IOEXCEPTION : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_IOEXCEPTION;
            } catch (Exception ex) {
                Log.e(TAG, "can not backup thread", ex);
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: loi " +
                            "BACKUP_CODE_FAIL_EXCEPTION : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_EXCEPTION;
            }

            // Zip backup file
            File zipFile;
            // Declared before the try blocks so the encryption catch blocks can delete a partly
            // written encrypted file.
            File nonPasswordOutFile = null;
            try {
                zipFile = new File(internalFiles, BACKUP_ZIP_NAME);
                File in = new File(internalFiles, BACKUP_FILE_NAME);
                // The zip holds one entry named like the text file. The text file is deleted only
                // after zipping returns without error; on failure it stays until the next
                // clearData.
                BackupUtils.zipFile(in, zipFile, BACKUP_FILE_NAME);
                in.delete();
            } catch (IOException ex) {
                Log.e(TAG, "can not zip file", ex);
                if (BackupUtils.getAvailableInternalMemorySize() < 10 * 1024 * 1024) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBExporter: Khong du bo nho de zip file");
                    }
                    return BackupUtils.BACKUP_CODE_FAIL_NOT_ENOUGH_MEMORY;
                }
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: loi IOEXception khi zip" +
                            " file : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_IOEXCEPTION;
            } catch (Exception ex) {
                Log.e(TAG, "can not zip file", ex);
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: loi Exception khi zip " +
                            "file : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_EXCEPTION;
            }

            // Encrypt zip file without password
            try {
                // The whole zip is read into memory and encrypted in one call, so memory use grows
                // with the size of the backup.
                InputStream in = new FileInputStream(zipFile);
                byte[] inBytes = BackupSecurityHelper.getBytesFromInputStream(in);
                BackupSecurityHelper.AESCrypt aesCrypt = BackupSecurityHelper.AESCrypt.getInStance();
                byte[] outBytes = aesCrypt.encrypt(inBytes);
                nonPasswordOutFile = new File(internalFiles, BACKUP_ENCRYPT_NAME);
                FileOutputStream outFileStream = new FileOutputStream(nonPasswordOutFile);
                outFileStream.write(outBytes);
                // The zip is deleted only after the encrypted bytes have been written. If any of
                // these steps throws, the zip is kept and only the encrypted output is removed.
                zipFile.delete();
                in.close();
                outFileStream.close();
            } catch (IOException ex) {
                Log.e(TAG, "can not encrypt file", ex);
                try {
                    // Delete backup encrypted file when have error
                    if (nonPasswordOutFile != null) {
                        nonPasswordOutFile.delete();
                    }
                } catch (Exception exx) {

                }
                // Same 10 MiB free-space test as in the earlier steps, applied after the partial
                // output was deleted.
                if (BackupUtils.getAvailableInternalMemorySize() < 10 * 1024 * 1024) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBExporter: khong du bo" +
                                " nho khi ma hoa file : " + ex);
                    }
                    return BackupUtils.BACKUP_CODE_FAIL_NOT_ENOUGH_MEMORY;
                }
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: loi IO khi ma hoa file" +
                            " : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_IOEXCEPTION;
            } catch (Exception ex) {
                Log.e(TAG, "can not encrypt file", ex);
                try {
                    if (nonPasswordOutFile != null) {
                        nonPasswordOutFile.delete();
                    }
                } catch (Exception exx) {

                }
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBExporter: EXCEPTION khi ma hoa file" +
                            " : " + ex);
                }
                return BackupUtils.BACKUP_CODE_FAIL_EXCEPTION;
            }
            Log.e(TAG, "Backup success: " + numberMessage + " Messages in " + numberConversation + " " +
                    "Conversations");
            // Leaves only the encrypted file, which onPostExecute rebuilds from the same name and
            // uploads.
            return BackupUtils.BACKUP_CODE_SUCCESSFULLY;
        }

        /**
         * Runs on the main thread. On success, isRunning stays true while the upload runs, so
         * isExporting keeps returning true until an upload callback ends the task.
         */
        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == null) return;
            if (code == BackupUtils.BACKUP_CODE_SUCCESSFULLY) {
                if (mListener != null) {
                    // Resets upload progress to 0 before the upload starts, so a UI that showed
                    // file progress switches to the upload phase.
                    mListener.onBackupUploadProgress(0);
                }
                Context context = MochaSDKManager.Companion.getInstance().getContext();
                if (context == null) {
                    if (mListener != null) {
                        mListener.onBackupFail("Backup was cancelled! Context is null");
                        mListener = null;
                    }
                    return;
                }
                File internalFiles = context.getFilesDir();
                File nonPasswordOutFile = new File(internalFiles, BACKUP_ENCRYPT_NAME);

                // The upload is started on the IO executor. Its callback runs on whatever thread
                // the upload handler uses, not through AsyncTask, so listener calls from here are
                // not routed through the main thread.
                AppExecutors.Companion.getInstance().getExecutorIO().execute(() -> BackupMessageHandler.Companion.getInstance(context).uploadBackupFile(
                        nonPasswordOutFile.getAbsolutePath(),
                        syncDesktop,
                        resourceCallBack -> {
                            Resource.State state = resourceCallBack.getState();
                            // LOADING is ignored. Only PROGRESS, SUCCESS and ERROR reach the
                            // listener; any other state ends the task silently.
                            if (Resource.State.LOADING.equals(state)) {

                            } else if (Resource.State.PROGRESS.equals(state)) {
                                Integer progress = resourceCallBack.getValue();
                                // A null progress value is reported as 0.
                                if (progress == null) {
                                    progress = 0;
                                }
                                Log.d(TAG, "uploadProgress: " + progress);
                                if (mListener != null) {
                                    mListener.onBackupUploadProgress(progress);
                                }
                            } else if (Resource.State.SUCCESS.equals(state)) {
                                // Reports 100 before onBackupComplete, so the upload bar fills
                                // even if the last PROGRESS value was lower.
                                if (mListener != null) {
                                    mListener.onBackupUploadProgress(100);
                                    mListener.onBackupComplete();
                                    mListener = null;
                                }
                                // Stores the completion time in epoch milliseconds under this key.
                                EncryptSharePreferenceUtil.Companion.getInstance(context).putLong("ms_backup_last_time", System.currentTimeMillis());
                                Log.d(TAG, "uploadSuccess");
                                try {
                                    // Deletes the encrypted file only after success is reported.
                                    // The same cleanup runs on upload error.
                                    nonPasswordOutFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mListener = null;
                                isRunning = false;
                            } else if (Resource.State.ERROR.equals(state)) {
                                if (mListener != null) {
                                    // Upload failures are reported with a code rather than text,
                                    // unlike the cancel and null-context paths.
                                    mListener.onBackupFail(BackupUtils.BACKUP_CODE_FAIL_UPLOAD);
                                }
                                Log.d(TAG, "uploadError");
                                try {
                                    nonPasswordOutFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mListener = null;
                                isRunning = false;
                            } else {
                                mListener = null;
                                isRunning = false;
                            }
                            return null;
                        }));
            } else {
                // Every non-success code from doInBackground ends here, with no upload. The
                // listener is cleared, so it gets exactly one failure call.
                if (mListener != null) {
                    mListener.onBackupFail(code);
                    mListener = null;
                }
                isRunning = false;
            }
        }

        /**
         * Runs on the main thread for each publishProgress call and forwards only the first value.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mListener != null && values != null && values.length > 0) {
                int progress = values[0];
                mListener.onBackupProgress(progress);
            }
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Besides AsyncTask itself, cancelBackup calls this directly when cancel(true) returns
         * false, which happens when the task has already finished. It therefore also ends an
         * export whose upload is running.
         */
        @Override
        public void onCancelled() {
            isRunning = false;
            super.onCancelled();
            if (mListener != null) {
                mListener.onBackupFail("Backup was cancelled!");
                mListener = null;
            }
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute when the task was
         * cancelled before finishing, so no upload happens.
         */
        @Override
        public void onCancelled(Integer code) {
            isRunning = false;
            // AsyncTask's default onCancelled(Result) calls onCancelled(), which already reports
            // the failure and clears the listener, so the check below finds null and the failure
            // is not reported twice.
            super.onCancelled(code);
            if (mListener != null) {
                mListener.onBackupFail("Backup was cancelled!");
                mListener = null;
            }
        }
    }
}
