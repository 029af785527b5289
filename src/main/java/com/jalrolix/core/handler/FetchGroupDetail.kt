/*
 * Fetches one group's details from the server and hands the callback a loading Resource first,
 * then a success or an error. The request is signed from the caller's number, the group id, the
 * session token and the current time, and sent with locale and client fields. The reply's data
 * field is decrypted with the same token and parsed into GroupDetail, whose linkState is then set
 * from the reply code.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.R

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal fun fetchGroupDetail(
    scope: CoroutineScope,
    handler: ConversationHandler,
    groupId: String,
    callback: (Resource<GroupDetail>) -> Unit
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
        // Signature input is the plain concatenation msisdn + groupId + token + time; for example,
        // msisdn 84901, group g7, token t and time 1700 give 84901g7t1700.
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
        // The timestamp field must be the same string that went into the signature, so both come
        // from the single ts value.
        data["timestamp"] = timeString
        data["security"] = security

        val responseBody = ApiProvider.getInstance(handler.context).commonApi
            .getApi(UrlConfigHelper.urlGetGroupDetail(), data)
            .execute()
        if (responseBody != null) {
            if (responseBody.isSuccessful) {
                val body = responseBody.body()
                if (body != null) {
                    val bodyString = body.string()
                    val jsonParser = GsonProvider.parserGson
                    val jsonObject =
                        jsonParser.parse(bodyString).asJsonObject
                    // A reply without a code field makes this throw, which the catch turns into an
                    // error result.
                    val code = jsonObject["code"].asInt
                    var groupDetail: GroupDetail? = null
                    // Both 200 and 201 carry a group; any other code still ends in success, with a
                    // null GroupDetail.
                    if (code == 200 || code == 201) {
                        val data = jsonObject["data"].asString
                        val dataDecrypt = XXTEACrypt.decryptBase64StringToString(
                            data,
                            handler.reengAccountHandler.token
                        )
                        groupDetail = GsonProvider.gsonInstance.fromJson(
                            dataDecrypt,
                            GroupDetail::class.java
                        )
                        // linkState records which success code arrived: 200 sets 1 and 201 sets 0.
                        if (groupDetail != null)
                            groupDetail.linkState = if (code == 200) 1 else 0
                    }
                    callback(Resource.success(groupDetail))
                }else {
                    val error = responseBody.errorBody()
                    callback(Resource.error(error?.toString()))
                }
            } else {
                val error = responseBody.errorBody()
                // For a non-2xx response, the error body's text becomes the message; string()
                // reads that body and closes it.
                callback(Resource.error(error?.string()))
            }
        } else {
            callback(Resource.error(handler.context.getString(R.string.ms_error_occur)))
        }
    } catch (e: Exception) {
        Timber.e(e)
        callback(Resource.error(e))
    }
}
