/*
 * Sends a group's permission string to the server and reports loading, then success or error,
 * through the callback. Unlike the other group requests, it signs the account number with the
 * client host rather than the group. It also uses user and group_id as field names and reads
 * exists_old_user and desc from the reply.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.common.MochaSDKManager
import timber.log.Timber

/**
 * @param permissions chuỗi quyền, gửi lên trong trường data
 */
internal suspend fun ConversationHandler.requestSetGroupPermission(
    groupId: String,
    permissions: String,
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

        // The hash covers account number, host, token and timestamp only, so groupId and
        // permissions are sent but not part of the signed string.
        val hashString = StringBuilder(myNumber)
            .append(MochaSDKManager.getInstance().host)
            .append(token)
            .append(timeStamp)
            .toString()
        val secureKey = EncryptData.encryptDataV2(context, hashString, token)
        val base = ApiProvider.createBaseMapField(timeStamp, myNumber)
        base["user"] = myNumber
        base["group_id"] = groupId
        base["data"] = permissions
        // The host is read a second time here; resource and the hash match only as long as host
        // does not change between the two reads.
        base["resource"] = MochaSDKManager.getInstance().host
        base["clientType"] = "Android"
        base["revision"] = "38"
        base["countryCode"] = regionCode
        base["languageCode"] = language
        base["desktop"] = usingDesktop
        base["timestamp"] = timeStamp
        base["security"] = secureKey

        val response = ApiProvider.getInstance(context).commonApi.postApi(
            UrlConfigHelper.urlSetGroupPermission(), base
        ).execute()
        response?.also {
            if (it.isSuccessful) {
                it.body()?.also { body ->
                    val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                    // On code 200 the value passed on is exists_old_user, or -1 if that key is
                    // missing; other codes report desc as the error message.
                    if (jsonObject["code"].asInt == 200) {
                        callback(Resource.success(jsonObject["exists_old_user"]?.asInt ?: -1))
                    } else {
                        callback(Resource.error(jsonObject["desc"]?.asString))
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
