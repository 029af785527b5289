/*
 * Sends a join-group request to the server on the calling thread and reports progress through the
 * callback, first as loading and then as success or error. The request is a form map built from
 * account fields plus a security value computed over username, group id, token and timestamp. The
 * JSON "code" field of the reply decides success, and any exception is logged and passed to the
 * callback as an error.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import java.util.HashMap
import timber.log.Timber

internal fun ConversationHandler.joinGroup(callback: (Resource<Int>) -> Unit, groupId: String) {
    try {
        callback.invoke(Resource.loading())
        val username = reengAccountHandler.myNumber
        val language = reengAccountHandler.language
        val country = reengAccountHandler.regionCode
        // One timestamp string is reused in the signed string, the base map and the "timestamp"
        // field, so all three carry the same value.
        val timeStamp = System.currentTimeMillis().toString()
        val isDesktop = reengAccountHandler.usingDesktop.toString()
        val token = reengAccountHandler.token
        // The security value is computed over username, groupId, token and timeStamp joined in
        // exactly this order, with the token also passed as the key, so changing the order changes
        // the value sent.
        val sb = StringBuilder().apply {
            append(username)
            append(groupId)
            append(token)
            append(timeStamp)
        }
        val md5 = EncryptData.encryptDataV2(context, sb.toString(), token)
        val rawData: HashMap<String, String?> =
            ApiProvider.createBaseMapField(timeStamp, username).apply {
                put("msisdn", username)
                put("groupId", groupId)
                put("clientType", "Android")
                put("revision", "38")
                put("countryCode", country)
                put("languageCode", language)
                put("desktop", isDesktop)
                put("timestamp", timeStamp)
                put("security", md5)
            }
        // execute() runs the Retrofit call synchronously, so this function blocks the thread that
        // calls it.
        val retrofitResponse =
            ApiProvider.getInstance(context).commonApi
                .postApi(UrlConfigHelper.urlJoinGroup(), rawData).execute()
        retrofitResponse?.let {
            if (retrofitResponse.isSuccessful) {
                val responseData = retrofitResponse.body()
                if (responseData != null) {
                    val obj = GsonProvider.parserGson.parse(responseData.string()).asJsonObject
                    // With code 200 the result is the integer "errorCode" field, or -1 when that
                    // field is absent; any other code yields an error carrying the "response"
                    // string.
                    if (obj.get("code").asInt == 200) {
                        val errorCode = obj.get("errorCode")
                        val data = errorCode?.asInt ?: -1
                        callback.invoke(Resource.success(data))
                    } else {
                        val errorCode = obj.get("response")
                        val data = errorCode?.asString
                        callback.invoke(Resource.error(data))
                    }
                } else {
                    val errorResponseData = retrofitResponse.errorBody()
                    val data = errorResponseData?.toString()
                    callback.invoke(Resource.error(data))
                }
            } else {
                // For a non-2xx status the error body text becomes the error payload.
                val errorBody = retrofitResponse.errorBody()
                val data = errorBody?.string()
                callback.invoke(Resource.error(data))
            }
        } ?: run {
            callback.invoke(Resource.error(""))
        }
    } catch (e: Exception) {
        Timber.e(e)
        callback.invoke(Resource.error(e))
    }
}
