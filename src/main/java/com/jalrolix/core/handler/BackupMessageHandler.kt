/*
 * Two blocking calls that report through a callback: loading first, then success or error. An
 * exception is logged and turned into an error instead of being thrown. Both run execute() on the
 * calling thread, which waits for the server. The user's number, token, region and language come
 * from the account handler, which is resolved on first use.
 */
package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.FileBackupModel
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import timber.log.Timber

/**
 * Finds the user's message backup on the server and uploads new ones.
 */
class BackupMessageHandler private constructor(private val context: Context) {

    private val reengAccountHandler by lazy { ReengAccountHandler.getInstance(context) }

    /**
     * Asks the server for the newest backup (backupmessage/list). A found backup is kept in
     * "ms_backup_data", where the chat screen picks it up to offer a restore.
     */
    fun getBackupFile(callback: (Resource<FileBackupModel>) -> Unit) {
        try {
            callback(Resource.loading())
            val msisdn = reengAccountHandler.myNumber
            val token = reengAccountHandler.token
            val timeStamp = System.currentTimeMillis().toString()
            // The security field is computed over number + token + timeStamp with the token. The
            // timestamp in the base fields, in "timestamp" and in that text must therefore be the
            // same string, which is why it is taken once.
            val params = ApiProvider.createBaseMapField(timeStamp, msisdn)
            params["msisdn"] = msisdn
            params["clientType"] = "Android"
            params["revision"] = "38"
            params["countryCode"] = reengAccountHandler.regionCode
            params["languageCode"] = reengAccountHandler.language
            params["timestamp"] = timeStamp
            params["security"] = EncryptData.encryptDataV2(context, msisdn + token + timeStamp, token)
            val response = ApiProvider.getInstance(context).commonApi
                .getApi(UrlConfigHelper.urlGetBackupFile(), params).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                callback(Resource.error(response.errorBody()?.string()))
                return
            }
            val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
            val data = jsonObject["data"]
            // A reply counts only when its code is 200 and data is a non-empty array. A 200 with
            // an empty array is reported as an error carrying desc, which may be null.
            if (jsonObject["code"]?.asInt != 200 || data == null || !data.isJsonArray || data.asJsonArray.size() == 0) {
                callback(Resource.error(jsonObject["desc"]?.asString))
                return
            }
            // Only the first entry is used. Its raw JSON, not the parsed model, goes to the
            // preferences, so the reader parses it again.
            val newest = data.asJsonArray[0]
            val model = GsonProvider.gsonInstance.fromJson(newest, FileBackupModel::class.java)
            EncryptSharePreferenceUtil.getInstance(context).putString("ms_backup_data", newest.toString())
            callback(Resource.success(model))
        } catch (e: Exception) {
            Timber.e(e)
            callback(Resource.error(e))
        }
    }

    /**
     * Uploads the encrypted backup file at [path]; progress, then success with the HTTP code or
     * an error, go to [callback].
     */
    fun uploadBackupFile(path: String, syncDesktop: Int, callback: (Resource<Int>) -> Unit) {
        try {
            callback(Resource.loading())
            val response = FileUploadHandlerImp.getInstance(context)
                .uploadBackupFile(path, syncDesktop) { progress -> callback(Resource.progress(progress)) }
                .execute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                // The reply may use code or errorCode, read in that order, and 200 or 0 counts as
                // success. So {"errorCode":0} passes, while {"code":500} fails with desc or
                // message.
                val code = jsonObject["code"]?.asInt ?: jsonObject["errorCode"]?.asInt ?: -1
                if (code == 200 || code == 0) callback(Resource.success(code))
                else callback(Resource.error(jsonObject["desc"]?.asString ?: jsonObject["message"]?.asString))
            } else {
                callback(Resource.error(response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Timber.e(e)
            callback(Resource.error(e))
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BackupMessageHandler? = null

        fun getInstance(context: Context): BackupMessageHandler =
            instance ?: synchronized(this) {
                // Double-checked creation keeps one handler per process, built on the application
                // context.
                instance ?: BackupMessageHandler(context.applicationContext).also { instance = it }
            }
    }
}
