/*
 * Restores a message backup in stages: it downloads an encrypted file from a URL into the app's
 * files directory, decrypts it to a zip, unzips it to a text file, and replays that text into the
 * message and conversation stores. The singleton holds at most one download task and one import
 * task at a time. startRestore chains the two through a DownloadListener, so the import starts
 * only after a successful download. Both tasks report to one RestoreProgressListener on the main
 * thread. clearData removes the three intermediate files before a restore and on cancel, and a
 * successful import deletes them itself.
 */
package com.jalrolix.mochasdknew.backup_restore.restore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.database.GsonProvider;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.backup_restore.BackupConversationModel;
import com.jalrolix.mochasdknew.backup_restore.BackupMessageModel;
import com.jalrolix.mochasdknew.backup_restore.BackupSecurityHelper;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager;
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager;
import com.jalrolix.util.Log;
import com.jalrolix.util.LogDebugHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

public class DBImporter {

    public static final String TAG = "DBImporter";


    /**
     * These name the three intermediate files, all kept in getFilesDir(): BACKUP_ENCRYPT_NAME
     * holds the downloaded ciphertext, BACKUP_ZIP_NAME the decrypted archive, and BACKUP_FILE_NAME
     * the text file the unzip must produce.
     */
    public static final String BACKUP_FILE_NAME = "backup_message.txt";
    public static final String BACKUP_ENCRYPT_NAME = "backup_message";
    public static final String BACKUP_ZIP_NAME = "backup_message.zip";

    /**
     * Messages are buffered per conversation and written in batches of this size. For example,
     * 2,500 messages in one conversation give inserts of 1000 and 1000 while reading, then a final
     * 500 once the conversation's lines end.
     */
    private static final int LIMIT_COUNT_PER_QUERY_SESSION = 1000;


    /**
     * isRunning() reads these handles together with each task's own flag, so a finished task left
     * in a handle does not count as running.
     */
    private DBImportAsync mDbImportAsync = null;
    private DownloadTask mDowloadBackupFileTask = null;


    private static DBImporter mInstance;

    private DBImporter() {
        Log.i(TAG, "singleton creator!!");
    }

    /**
     * Creates the single instance lazily and checks again under the class lock, so two threads
     * racing on the first call do not build two importers.
     */
    public static DBImporter getInstance() {
        if (null == mInstance) {
            synchronized (DBImporter.class) {
                if (null == mInstance) {
                    mInstance = new DBImporter();
                }
            }
        }
        return mInstance;
    }

    /**
     * Reads the whole file once to count its lines, which become the denominator for restore
     * progress. Any read error returns 0, and then no restore percentage is ever published,
     * because the count check in the import loop fails.
     */
    private static int getTotalLineNumberFile(File text) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(text));
            int totalLineFile = 0;
            while (reader.readLine() != null) {
                totalLineFile++;
            }
            reader.close();
            return totalLineFile;
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Returns at once if either stage is active. Otherwise it deletes leftover files, then runs a
     * DownloadTask whose success callback creates and executes the import task with the same
     * listener. Both callbacks run from onPostExecute on the main thread, so the handles are
     * swapped there.
     */
    public void startRestore(final RestoreProgressListener listener, String urlPath) {
        if (isRunning()) {
            return;
        }
        clearData();
        mDowloadBackupFileTask = new DownloadTask(listener, new DownloadListener() {
            @Override
            public void onSuccess() {
                mDbImportAsync = new DBImportAsync(listener);
                mDbImportAsync.execute();
                // Dropping the download handle here leaves isRunning to depend on the import task
                // alone from this point.
                mDowloadBackupFileTask = null;
            }

            @Override
            public void onFail() {
                mDowloadBackupFileTask = null;
            }
        });
        mDowloadBackupFileTask.execute(urlPath);
    }

    /**
     * Reports true while the import task runs; otherwise it falls back to whether a download is in
     * progress.
     */
    public boolean isRunning() {
        if (mDbImportAsync == null || !mDbImportAsync.isRunning()) {
            return mDowloadBackupFileTask != null && mDowloadBackupFileTask.isRunning();
        }
        return true;
    }

    /**
     * Cancels whichever stage is active, drops its handle and deletes the intermediate files. The
     * download checks for cancellation between buffer reads and the import between message lines.
     * Exceptions are swallowed, so this call never throws to its caller.
     */
    public void cancelRestore() {
        try {
            if (mDowloadBackupFileTask != null && mDowloadBackupFileTask.isRunning()) {
                mDowloadBackupFileTask.cancel(true);
                mDowloadBackupFileTask = null;
            }
            if (mDbImportAsync != null && mDbImportAsync.isRunning()) {
                mDbImportAsync.cancel(true);
                mDbImportAsync = null;
            }
            // This also removes a partly written download, or decrypted files left behind by a
            // cancelled stage.
            clearData();
        } catch (Exception ex) {

        }
    }


    /**
     * Streams the body of urls[0] into BACKUP_ENCRYPT_NAME and publishes a percentage when the
     * content length is known. The result is true for a complete download. It is false when no
     * context exists, the status is not 200, or any exception occurs. It is null when cancelled
     * mid-stream, in which case onCancelled runs instead of onPostExecute.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        public RestoreProgressListener mListener;
        public DownloadListener mDownloadListener;

        /**
         * Set in onPreExecute and cleared in onPostExecute or onCancelled; DBImporter has no other
         * way to know the task is active.
         */
        private boolean isRunning;

        public DownloadTask(RestoreProgressListener listener, DownloadListener downloadListener) {
            this.mListener = listener;
            mDownloadListener = downloadListener;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            isRunning = true;
            if (mListener != null) {
                mListener.onStartDownload();
            }
        }

        @Override
        public Boolean doInBackground(String... urls) {
            // isRunning is already true from onPreExecute, which runs when execute() is called.
            isRunning = true;
            MochaSDKManager instance = MochaSDKManager.Companion.getInstance();
            Context context = instance.getContext();
            if (context == null) {
                return false;
            }
            // The file is written to the app-private files directory, which is where DBImportAsync
            // later looks for it.
            File dir = context.getFilesDir();

            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(urls[0]);
                // FirebasePerfUrlConnection.instrument wraps the connection so Firebase
                // Performance Monitoring records the request.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "downloadBackupFile: Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    connection.disconnect();
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBImporter: Loi ket noi :" + connection.getResponseCode());
                    }
                    return false;
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                // Any earlier copy is removed first, so the file holds only this download's bytes.
                File f = new File(dir, BACKUP_ENCRYPT_NAME);
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                output = new FileOutputStream(f);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // Returning from the cancelled branch leaves a partial file on disk;
                        // cancelRestore deletes it through clearData.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // The product is computed in long before dividing, so large files do not
                        // overflow. For example, 1,500,000 of 3,000,000 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.e(TAG, "downloadBackupFile: " + e);
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBImporter: dowloadBackupFile :" + e);
                }
                // A false result leads onPostExecute to call both DownloadListener.onFail and
                // onDowloadFail.
                return false;
            } finally {
                // The finally block closes the streams and connection on every exit, including the
                // early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mListener != null && progress != null && progress.length > 0) {
                mListener.onDownloadProgress(progress[0]);
            }
        }


        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                if (mListener != null) {
                    mListener.onDownloadComplete();
                }
                if (mDownloadListener != null) {
                    mDownloadListener.onSuccess();
                }
            } else {
                if (mDownloadListener != null) {
                    mDownloadListener.onFail();
                }
                if (mListener != null) {
                    mListener.onDowloadFail("Download false");
                }
            }
            mDownloadListener = null;
            mListener = null;
            isRunning = false;
        }

        public boolean isRunning() {
            return this.isRunning;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            isRunning = false;
            mDownloadListener = null;
            mListener = null;
        }

        @Override
        public void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            isRunning = false;
            mDownloadListener = null;
            mListener = null;
        }
    }

    /**
     * Decrypts, unzips and parses the backup text line by line. A line starting with "1" is a
     * conversation header, which is JSON once the first "1" is removed. The lines after it, up to
     * the next header or an empty line, are message JSON for that conversation. The counters are
     * reported through onRestoreComplete.
     */
    public static class DBImportAsync extends AsyncTask<Void, Integer, Boolean> {

        private boolean isRunning = false;
        public RestoreProgressListener mListener;
        /**
         * mMessageCount counts every message line parsed; mThreadMessageCount counts only headers
         * whose converted conversation id is above 0.
         */
        public int mMessageCount = 0;
        public int mThreadMessageCount = 0;

        public DBImportAsync(RestoreProgressListener listener) {
            mListener = listener;
        }

        @Override
        public void onPreExecute() {
            isRunning = true;
            if (mListener != null) {
                mListener.onStartRestore();
            }
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... argvs) {
            isRunning = true;
            MochaSDKManager instance = MochaSDKManager.Companion.getInstance();
            Context context = instance.getContext();
            if (context == null) {
                return false;
            }
            File dir = context.getFilesDir();
            BufferedReader bufferedReader = null;
            try {
                // Buoc 1: Kiem tra da co file sau khi download chua
                if (!hasFile(dir, BACKUP_ENCRYPT_NAME)) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBImporter: Khong co backup file sau khi download");
                    }
                    return false;
                }
                // Buoc 2: Giai ma file den dinh dang zip
                File backupUnDecrypt = new File(dir, BACKUP_ENCRYPT_NAME);
                if (!backupUnDecrypt.exists()) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBImporter: Khong co file ma hoa");
                    }
                    return false;
                }
                InputStream in = new FileInputStream(backupUnDecrypt);
                File backUpZipFile = new File(dir, BACKUP_ZIP_NAME);
                try {
                    // The whole ciphertext is read into memory and decrypted in one call, so
                    // memory use grows with the size of the backup.
                    byte[] encrypted = BackupSecurityHelper.getBytesFromInputStream(in);
                    byte[] rawData = BackupSecurityHelper.AESCrypt.getInStance().decrypt(encrypted);

                    FileOutputStream stream = new FileOutputStream(backUpZipFile);
                    try {
                        stream.write(rawData);
                    } finally {
                        stream.close();
                    }
                } finally {
                    in.close();
                }
                if (!backUpZipFile.exists()) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBImporter: Khong co file sau khi giai ma");
                    }
                    return false;
                }
                // Giai nen
                RestoreUtils.unzipToInternalStorage(backUpZipFile);
                File backupTxt = new File(dir, BACKUP_FILE_NAME);
                if (!backupTxt.exists()) {
                    if (LogDebugHelper.getInstance() != null) {
                        LogDebugHelper.getInstance().logDebugContent("DBImporter: Khong co file sau khi giai nen");
                    }
                    return false;
                }
                // Releases the handlers and clears call and message notifications before any data
                // is written. A failure here is only logged, and the restore goes on.
                try {
                    MessageHandlerImp.Companion.getInstance(context).release();
                    ConversationHandler.Companion.getInstance(context).release();
                    CallNotificationManager.Companion.getInstance(context).cancelAllMissCall();
                    MessageNotificationManager.Companion.getInstance(context).cancelAll();
                } catch (Exception e) {
                    Timber.e(e);
                }

                // The count includes header lines and message lines alike, which matches the
                // counters summed in the progress calculation.
                int totalLine = getTotalLineNumberFile(backupTxt);
                InputStream fileInput = new FileInputStream(backupTxt);
                InputStreamReader input = new InputStreamReader(fileInput);
                bufferedReader = new BufferedReader(input);

                Conversation currentThread = null;

                long lastLocalIdInserted = -1;
                long messageInsertId = -1;

                String message = bufferedReader.readLine();
                long timeLastMessageOfThread = -1;
                long timeLastMessage = -1;
                int lastProgress = 0;
                // The loop stops at end of file (null) or at the first empty line, since
                // TextUtils.isEmpty treats both as empty. Lines after an empty line are never
                // read.
                while (!TextUtils.isEmpty(message)) {
                    if (message.startsWith("1")) {
                        // startsWith guarantees the first "1" is the leading character, so a line
                        // such as `1{...}` becomes `{...}` before parsing.
                        String threadStr = message.replaceFirst("1", "");
                        BackupConversationModel backupThreadMessage = GsonProvider.INSTANCE.getGsonInstance().fromJson(threadStr, BackupConversationModel.class);
                        currentThread = RestoreUtils.convertToThreadMessage(backupThreadMessage);
                        if (currentThread.getId() > 0) {
                            mThreadMessageCount++;
                        }
                        // This reads the first line after the header. When the inner loop stops on
                        // the next header, that line stays in message, so the outer loop handles
                        // it without another read.
                        message = bufferedReader.readLine();


                        ArrayList<BackupMessageModel> backupMessageModels = new ArrayList<>();
                        timeLastMessageOfThread = -1;
                        messageInsertId = -1;
                        while (!TextUtils.isEmpty(message) && !message.startsWith("1")) {
                            // Cancellation is checked once per message line, so a cancel takes
                            // effect before the next parse or insert.
                            if (isCancelled()) {
                                bufferedReader.close();
                                return false;
                            }
                            BackupMessageModel backupMessage = GsonProvider.INSTANCE.getGsonInstance().fromJson(message, BackupMessageModel.class);
                            // By the end of the loop this holds the time of the conversation's
                            // last message line in file order, not the largest time.
                            timeLastMessageOfThread = backupMessage.getTime();
                            backupMessageModels.add(backupMessage);
                            if (timeLastMessage < backupMessage.getTime()) {
                                timeLastMessage = backupMessage.getTime();
                            }

                            if (backupMessageModels.size() >= LIMIT_COUNT_PER_QUERY_SESSION) {
                                messageInsertId = MessageHandlerImp.Companion.getInstance(context).insertRestoreMessageList(backupMessageModels, currentThread.getId(), currentThread.getConversationKey());
                                backupMessageModels.clear();
                            }

                            mMessageCount += 1;
                            int percent = 0;
                            // For example, with 200 lines, one header and 49 messages give 50 *
                            // 100 / 200 = 25. A percent is published only when it rises above the
                            // last one, so each value goes out at most once, and the guard keeps
                            // it at or below 100.
                            if (mMessageCount + mThreadMessageCount <= totalLine) {
                                percent = (int) ((mMessageCount + mThreadMessageCount) * 100.0F / totalLine);
                                if (percent > lastProgress) {
                                    publishProgress(percent);
                                    lastProgress = percent;
                                }
                            }
                            message = bufferedReader.readLine();
                        }
                        // The conversation's update time becomes its last message time and is
                        // saved. A conversation with no message lines keeps -1 here and is not
                        // updated.
                        if (timeLastMessageOfThread > 0) {
                            currentThread.setTimeUpdate(timeLastMessageOfThread);
                            ConversationHandler.Companion.getInstance(context).updateConversation(currentThread);
                        }
                        // Flushes messages left over after the last full batch, so a conversation
                        // with fewer than 1000 messages is written only here.
                        if (backupMessageModels.size() > 0) {
                            messageInsertId = MessageHandlerImp.Companion.getInstance(context).insertRestoreMessageList(backupMessageModels, currentThread.getId(), currentThread.getConversationKey());
                            backupMessageModels.clear();
                        }
                        if (lastLocalIdInserted < messageInsertId) {
                            lastLocalIdInserted = messageInsertId;
                        }

                    } else {
                        // skip lines before the first conversation header
                        message = bufferedReader.readLine();
                    }
                }

                // On success, the readers are closed and all three intermediate files are deleted.
                // An exception skips this step, and the files stay until the next clearData.
                bufferedReader.close();
                input.close();
                fileInput.close();
                backupTxt.delete();
                backUpZipFile.delete();
                backupUnDecrypt.delete();
            } catch (Exception ex) {
                Log.e(TAG, "Has exception while restoring", ex);
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception ignored) {
                    }
                }
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("DBImporter: Import loi: " + ex);
                }
                return false;
            }
            return true;
        }


        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mListener != null && progress != null && progress.length > 0) {
                mListener.onRestoreProgress(progress[0]);
            }
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            isRunning = false;
            if (aBoolean) {
                if (mListener != null) {
                    mListener.onRestoreComplete(mMessageCount, mThreadMessageCount);
                    mListener = null;
                }
            } else {
                if (mListener != null) {
                    mListener.onRestoreFail("Restore fail!!!");
                    mListener = null;
                }
            }
        }

        public boolean isRunning() {
            return this.isRunning;
        }

        @Override
        public void onCancelled() {
            isRunning = false;
            super.onCancelled();
            if (mListener != null) {
                mListener.onRestoreFail("Restore was cancelled!");
                mListener = null;
            }
        }

        @Override
        public void onCancelled(Boolean aBoolean) {
            isRunning = false;
            super.onCancelled(aBoolean);
            if (mListener != null) {
                mListener.onRestoreFail("Restore was cancelled!");
                mListener = null;
            }
        }

        /**
         * Any exception from building or checking the path is treated as the file being absent.
         */
        public boolean hasFile(File rootDir, String fileCheck) {
            try {
                File file = new File(rootDir, fileCheck);
                return file.exists();
            } catch (Exception ex) {

            }
            return false;
        }
    }

    /**
     * DownloadTask calls the download callbacks and DBImportAsync the restore callbacks, all on
     * the main thread.
     */
    public interface RestoreProgressListener {
        void onStartDownload();

        void onDownloadProgress(int percent);

        void onDownloadComplete();

        void onStartRestore();

        void onRestoreProgress(int percent);

        /**
         * totalMessage is the number of message lines parsed; totalThreadMesssage is the number of
         * headers whose conversation id is above 0.
         */
        void onRestoreComplete(int totalMessage, int totalThreadMesssage);

        void onRestoreFail(String messErr);

        void onDowloadFail(String messErr);
    }

    /**
     * Used by startRestore to start the import after a successful download, or to clear the
     * download handle on failure.
     */
    public interface DownloadListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Deletes whichever of the three intermediate files exist in the app's files directory, and
     * returns without doing anything if the SDK has no context. It is called before each restore
     * and on cancel.
     */
    public static void clearData() {
        MochaSDKManager instance = MochaSDKManager.Companion.getInstance();
        Context context = instance.getContext();
        if (context == null) {
            return;
        }
        File dir = context.getFilesDir();

        try {
            File backupZipFile = new File(dir, BACKUP_FILE_NAME);
            File backUpNameDencrypt = new File(dir, BACKUP_ZIP_NAME);
            File backUpName = new File(dir, BACKUP_ENCRYPT_NAME);
            if (backupZipFile.exists()) {
                backupZipFile.delete();
            }
            if (backUpNameDencrypt.exists()) {
                backUpNameDencrypt.delete();
            }
            if (backUpName.exists()) {
                backUpName.delete();
            }
        } catch (Exception ex) {
            Log.e(TAG, "clearDataBeforeExportDB: Exception", ex);
        }
    }

    /**
     * Returns the free bytes on the data partition as available blocks times block size; for
     * example, 1,000 blocks of 4096 bytes give 4,096,000. The long getters need API 18. The older
     * int values are widened to long before multiplying, so the product cannot overflow an int.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = (long) stat.getBlockSize();
            availableBlocks = (long) stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

}
