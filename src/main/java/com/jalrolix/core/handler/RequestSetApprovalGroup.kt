/*
 * Turns approval of new group members on or off on the server and reports loading, then success or
 * error, through the callback. It follows the same steps as the other group requests: read account
 * details, sign a hash with the token, post the fields in a blocking call and read the code in the
 * JSON reply.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import timber.log.Timber

/**
 * Bật tắt tính năng duyệt thành viên mới vào nhóm
 * @param state 0 là tắt, 1 là bật
 */
internal suspend fun ConversationHandler.requestSetApprovalGroup(
    groupId: String,
    state: Int,
    callback: (Resource<Int>) -> Unit
) {
    try {
        callback(Resource.loading())

        // Prepare the necessary variables and perform the signature
        val myNumber = reengAccountHandler.myNumber
        val language = reengAccountHandler.language
        val regionCode = reengAccountHandler.regionCode
        val timeStamp = System.currentTimeMillis().toString()
        val usingDesktop = reengAccountHandler.usingDesktop.toString()
        val token = reengAccountHandler.token

        // Only the account number, groupId, token and timestamp are hashed; the state value is
        // sent as enable but is not part of the signed string.
        val hashString = StringBuilder(myNumber)
            .append(groupId)
            .append(token)
            .append(timeStamp)
            .toString()
        val secureKey = EncryptData.encryptDataV2(context, hashString, token)
        val base = ApiProvider.createBaseMapField(timeStamp, myNumber)
        base["msisdn"] = myNumber
        base["groupId"] = groupId
        // The value is not checked here, so any Int is sent as its text, for example 1 as "1".
        base["enable"] = "$state"
        base["clientType"] = "Android"
        base["revision"] = "38"
        base["countryCode"] = regionCode
        base["languageCode"] = language
        base["desktop"] = usingDesktop
        base["timestamp"] = timeStamp
        base["security"] = secureKey

        val response = ApiProvider.getInstance(context).commonApi.postApi(
            UrlConfigHelper.urlSetApprovalGroup(), base
        ).execute()
        response?.also {
            if (it.isSuccessful) {
                it.body()?.also { body ->
                    val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                    // The success value is errorCode, or -1 when absent; any other code passes the
                    // response text on as the error, and a missing code key throws into the catch.
                    if (jsonObject["code"].asInt == 200) {
                        callback(Resource.success(jsonObject["errorCode"]?.asInt ?: -1))
                    } else {
                        callback(Resource.error(jsonObject["response"]?.asString))
                    }
                } ?: run {
                    callback(Resource.error(it.errorBody()?.toString()))
                }
            } else {
                callback(Resource.error(it.errorBody()?.string()))
            }
        } ?: callback(Resource.error(""))
    } catch (e: Exception) {
        Timber.e(e)
        callback(Resource.error(e))
    }
}
