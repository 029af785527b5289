/*
 * Uploads files over HTTP as multipart requests for three cases: chat file messages, group avatars
 * and backup files, each sent through a Retrofit call from ApiProvider. Each upload builds a
 * header map, a set of plain-text form fields and one file part whose body reports progress
 * through a callback. Chat message calls are stored in a synchronized map under their packet id
 * while they run, so cancelUpload can find and cancel them, and are removed once execute returns.
 * Avatar uploads run at once and return the parsed body, while backup uploads hand back an
 * unexecuted Call.
 */
package com.jalrolix.core.handler

import android.content.Context

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.api.ProgressRequestBody
import com.jalrolix.core.api.response.UploadAvatarGroupResponse
import com.jalrolix.core.api.response.UploadFileResponse
import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.FileProgress
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Collections
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call

class FileUploadHandlerImp(private val context: Context) : FileUploadHandler {
    companion object {
        @Volatile
        private var instance: FileUploadHandler? = null

        /**
         * Double-checked locking gives one shared instance; only the context passed on the first
         * call is kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): FileUploadHandler = instance ?: synchronized(this) {
            instance ?: FileUploadHandlerImp(context).also {
                instance = it
            }
        }
    }

    /**
     * Maps packet id to the call in flight; the synchronized wrapper lets registering, removing
     * and cancelling happen from different threads.
     */
    private val mapUpload by lazy { Collections.synchronizedMap(HashMap<String?, Call<*>>()) }
    private val urlConfigHelper by lazy { UrlConfigHelper.getInstance(context) }
    private val reengAccountHandler by lazy { ReengAccountHandler.getInstance(context) }
    private val progressMessagePublishSubject: PublishSubject<FileProgress> by lazy { PublishSubject.create<FileProgress>() }

    val progressFileMessageObservable: Observable<FileProgress> by lazy {
        progressMessagePublishSubject
    }

    private val apiProvider by lazy { ApiProvider.getInstance(context) }

    /**
     * Blocks the calling coroutine thread in execute; a null domain, account, file path or
     * packetId throws a NullPointerException before any request is sent.
     */
    override suspend fun uploadFileMessage(message: Message, resendAction: Boolean): UploadFileResponse? {
        val headers = mutableMapOf<String, String>()
        headers["mocha-api"] = urlConfigHelper.domainApi!!

        val typeText = MultipartBody.FORM
        val params = mutableMapOf<String, RequestBody?>()
        params["msisdn"] = RequestBody.create(
            typeText,
            reengAccountHandler.reengAccount!!.number
        )

        params["type"] = RequestBody.create(
            typeText,
            message.messageTypeString()
        )

        params["token"] = RequestBody.create(
            typeText,
            reengAccountHandler.getToken()
        )

        // message type 3 with read state 0 uploads the original file, otherwise the stored file
        val fileUpload =
            if (message.messageType == Message.FILE && message.readState == 0) {
                message.originPath
            } else {
                message.filePath
            }
        val call =
            apiProvider.chatApi.sendFile(
                urlConfigHelper.urlUploadMedia(),
                headers,
                params,
                getMultiplePartBody(fileUpload!!) { progress ->
                    message.progress = progress
                    // Upload progress goes to UploadFileListenerManager, not to this class's
                    // subject; a raw 100 is reported as 99 (for example 42 stays 42, 100 becomes
                    // 99), while message.progress keeps the raw value.
                    UploadFileListenerManager.emitUploadProgress(
                        FileProgress(
                            message.packetId!!,
                            if (progress == 100) 99 else progress,
                            0,
                            message.conversationKey
                        ).also {
                            it.isResendAction = resendAction
                        }
                    )
                }
            )
        // Registered before execute so that cancelUpload(packetId) can reach the blocking call; a
        // second upload with the same packetId replaces the earlier entry.
        mapUpload[message.packetId] = call
        // Retrofit's body() is null for a non-2xx response, so callers get null rather than an
        // exception in that case.
        return call.execute().body().also {
            mapUpload.remove(message.packetId)
        }
    }

    override fun uploadAvatarGroup(
        conversationKey: String,
        path: String,
        progressCallback: (Int) -> Unit,
    ): UploadAvatarGroupResponse? {
        val timeStamp = TimerHelper.getCurrentTime()
        val msisdn = reengAccountHandler.getMyNumber()
        val token = reengAccountHandler.getToken()
        // The signature input is msisdn + conversationKey + token + timestamp, keyed with the
        // token; the timestamp must be the same value sent in the timestamp field below.
        val security =
            EncryptData.encryptDataV2(
                context,
                "$msisdn$conversationKey$token$timeStamp",
                reengAccountHandler.getToken()
            )

        val headers = mutableMapOf<String, String>()
        // A missing domain or uuid is sent as an empty string instead of failing, unlike the !!
        // used in uploadFileMessage.
        headers["mocha-api"] = urlConfigHelper.domainApi ?: ""
        headers["uuid"] = CoreUtils.getUuidApp(context) ?: ""

        val typeText = MultipartBody.FORM
        val params = mutableMapOf<String, RequestBody?>()
        params["msisdn"] = RequestBody.create(typeText, reengAccountHandler.getMyNumber())
        params["timestamp"] = RequestBody.create(typeText, timeStamp.toString())
        params["host"] = RequestBody.create(typeText, MochaSDKManager.getInstance().host)
        params["groupid"] = RequestBody.create(typeText, conversationKey)
        params["security"] = RequestBody.create(typeText, security)
        return apiProvider.chatApi.uploadAvatarGroupFile(
            UrlConfigHelper.urlUploadAvatarGroup(),
            headers,
            params,
            getMultiplePartBody(path, progressCallback)
        ).execute().body()
    }

    /**
     * Returns the Call without running it, so the caller must execute or enqueue it; it is not put
     * in mapUpload, so cancelUpload cannot reach it.
     */
    override fun uploadBackupFile(
        path: String,
        mode: Int,
        progressCallback: (Int) -> Unit,

        ): Call<ResponseBody> {
        val msisdn = reengAccountHandler.getMyNumber()
        val app = "Android"
        val deviceType = reengAccountHandler.getRegionCode()
        val language = reengAccountHandler.getLanguage()
        val timeStamp = System.currentTimeMillis().toString()
        val revision = "38"
        val enableDesktop = reengAccountHandler.getUsingDesktop()
        val token = reengAccountHandler.getToken()
        // The signed string is msisdn, app, revision, mode, token and timestamp joined in that
        // order; changing any of these form values means changing them here too.
        val security =
            EncryptData.encryptDataV2(
                context,
                (msisdn +
                        app +
                        revision +
                        mode +
                        token +
                        timeStamp),
                token
            )

        val headers = mutableMapOf<String, String>()
        headers["mocha-api"] = urlConfigHelper.domainApi ?: ""
        headers["uuid"] = CoreUtils.getUuidApp(context) ?: ""

        val typeText = MultipartBody.FORM
        val params = mutableMapOf<String, RequestBody?>()
        params["msisdn"] = RequestBody.create(typeText, msisdn)
        params["host"] = RequestBody.create(typeText, MochaSDKManager.getInstance().host)
        params["synDesktop"] = RequestBody.create(typeText, mode.toString())
        params["clientType"] = RequestBody.create(typeText, app)
        params["revision"] = RequestBody.create(typeText, revision)
        params["countryCode"] = RequestBody.create(typeText, deviceType)
        params["languageCode"] = RequestBody.create(typeText, language)
        params["desktop"] = RequestBody.create(typeText, enableDesktop.toString())
        params["timestamp"] = RequestBody.create(typeText, timeStamp.toString())
        params["security"] = RequestBody.create(typeText, security)

        return apiProvider.commonApi.uploadApi(
            UrlConfigHelper.urlUploadBackupFile(),
            headers,
            params,
            getMultiplePartBody(path, progressCallback)
        )
    }

    /**
     * Hands out the lazily created subject as a read-only Observable.
     */
    override fun uploadFileMessageObservable(): Observable<FileProgress> {
        return progressFileMessageObservable
    }

    /**
     * Every upload sends its file under the form field "uploadfile" using the file's own name; the
     * file is not checked for existence here, so a bad path only shows up when the body is
     * written.
     */
    private fun getMultiplePartBody(
        filePath: String,
        progressCallback: (Int) -> Unit,
    ): MultipartBody.Part {
        val file = File(filePath)
        val requestBody = ProgressRequestBody(progressCallback, file)
        return MultipartBody.Part.createFormData("uploadfile", file.name, requestBody)

    }

    override fun uploadVideo(fileMedia: FileMedia) {
    }

    /**
     * Removes the call and cancels it; an unknown id is a no-op, and a cancelled call makes the
     * blocking execute in uploadFileMessage throw an IOException.
     */
    override fun cancelUpload(idUpload: String) {
        mapUpload.remove(idUpload)?.cancel()
    }

    /**
     * Only drops the map entry, and the request keeps running.
     */
    fun removeUploadTask(idUpload: String) {
        mapUpload.remove(idUpload)
    }
}
