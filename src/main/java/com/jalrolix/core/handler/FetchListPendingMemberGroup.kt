/*
 * Fetches the pending members of one group and hands the callback a loading Resource, then a
 * success or an error. The request is signed from the caller's number, the group id, the session
 * token and the current time. The reply's data field is decrypted with the token and parsed into
 * PendingMemberGroupResponse.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.model.PendingMemberGroupResponse
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal fun fetchListPendingMemberGroup(
    scope: CoroutineScope,
    handler: ConversationHandler,
    groupId: String,
    callback: (Resource<PendingMemberGroupResponse>) -> Unit
) {
    try {
        callback(Resource.loading())
        val msisdn = handler.reengAccountHandler.myNumber
        val language = handler.reengAccountHandler.language
        val regionCode = handler.reengAccountHandler.regionCode
        val ts = System.currentTimeMillis()
        val timeString = ts.toString()
        val isDesktop = handler.reengAccountHandler.usingDesktop.toString()
        val token = handler.reengAccountHandler.token
        // Signature input is msisdn + groupId + token + time concatenated, as for group detail;
        // 84901, g7, t and 1700 give 84901g7t1700.
        val stringRequest = StringBuilder(msisdn)
            .append(groupId)
            .append(token)
            .append(timeString)
            .toString()

        // Request signature, encrypted with the session token
        val security = EncryptData.encryptDataV2(handler.context, stringRequest, token)
        val data = ApiProvider.createBaseMapField(timeString, msisdn)
        data["msisdn"] = msisdn
        data["groupId"] = groupId
        data["clientType"] = "Android"
        data["revision"] = "38"
        data["countryCode"] = regionCode
        data["languageCode"] = language
        data["desktop"] = isDesktop
        data["timestamp"] = timeString
        data["security"] = security

        // The call runs synchronously, so this function blocks until a response arrives or an
        // exception is thrown.
        val responseBody = ApiProvider.getInstance(handler.context).commonApi
            .getApi(UrlConfigHelper.urlGetPendingMemberGroup(), data)
            .execute()
        if (responseBody != null) {
            if (responseBody.isSuccessful) {
                val body = responseBody.body()
                if (body != null) {
                    val bodyString = body.string()
                    val jsonParser = GsonProvider.parserGson
                    val jsonObject = jsonParser
                        .parse(bodyString)
                        .asJsonObject
                    val code = jsonObject["code"].asInt
                    // Only 200 counts as success; other codes report desc, and a missing desc
                    // throws into the catch.
                    if (code == 200) {
                        val data = jsonObject["data"].asString
                        val dataDecrypt = XXTEACrypt.decryptBase64StringToString(
                            data,
                            handler.reengAccountHandler.token
                        )
                        // The parsed response is passed on as it is, and nothing is saved through
                        // the handler.
                        val pendingMemberGroup = GsonProvider.gsonInstance.fromJson(
                            dataDecrypt,
                            PendingMemberGroupResponse::class.java
                        )
                        callback(Resource.success(pendingMemberGroup))
                    } else {
                        val desc = jsonObject["desc"].asString
                        callback(Resource.error(desc))
                    }
                } else {
                    val error = responseBody.errorBody()
                    callback(Resource.error(error?.toString()))
                }
            } else {
                val error = responseBody.errorBody()
                // A non-2xx response reports the error body's text; string() reads that body and
                // closes it.
                callback(Resource.error(error?.string()))
            }
        } else {
            callback(Resource.error(""))
        }
    } catch (e: Exception) {
        // Exceptions from any step, including a callback that throws, are logged and reported as
        // an error result.
        Timber.e(e)
        callback(Resource.error(e))
    }
}
