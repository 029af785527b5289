/*
 * Asks the server to apply a numbered action to one member of a group conversation and reports
 * progress through the callback as loading, then success or error. It signs the request by hashing
 * the account number, group key, member, action, token and timestamp with the token. It then posts
 * the fields in a blocking call and reads the JSON reply; for action 1 it then reloads the group
 * information.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import timber.log.Timber

/**
 *
 * @param member Thành viên chịu tác động của hành động
 * @param action Mã hành động; với 1, thông tin nhóm được tải lại sau khi thành công
 */
internal suspend fun ConversationHandler.requestSetActionGroup(
    conversation: Conversation?,
    member: String,
    action: Int,
    callback: (Resource<Int>) -> Unit
) {
    try {
        // A null conversation still sends the request, with an empty group key in both the hash
        // and groupId, and skips the later reload.
        val conversationKey = conversation?.conversationKey.orEmpty()
        callback(Resource.loading())

        // Prepare the necessary variables and perform the signature
        val myNumber = reengAccountHandler.myNumber
        val language = reengAccountHandler.language
        val regionCode = reengAccountHandler.regionCode
        val timeStamp = System.currentTimeMillis().toString()
        val usingDesktop = reengAccountHandler.usingDesktop.toString()
        val token = reengAccountHandler.token

        // The same timeStamp feeds this hash, createBaseMapField and the timestamp field, so all
        // three carry one value; action is appended as its decimal text, for example 2 adds "2".
        val hashString = StringBuilder(myNumber)
            .append(conversationKey)
            .append(member)
            .append(action)
            .append(token)
            .append(timeStamp)
            .toString()
        val secureKey = EncryptData.encryptDataV2(context, hashString, token)
        val base = ApiProvider.createBaseMapField(timeStamp, myNumber)
        base["msisdn"] = myNumber
        base["groupId"] = conversationKey
        base["member"] = member
        base["action"] = "$action"
        base["clientType"] = "Android"
        base["revision"] = "38"
        base["countryCode"] = regionCode
        base["languageCode"] = language
        base["desktop"] = usingDesktop
        base["timestamp"] = timeStamp
        base["security"] = secureKey

        val response = ApiProvider.getInstance(context).commonApi.postApi(
            UrlConfigHelper.urlSetActionGroup(), base
        ).execute()
        response?.also {
            if (it.isSuccessful) {
                it.body()?.also { body ->
                    val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                    // A missing code key throws here, and the catch turns that into an error; on
                    // 200 the success value is errorCode, or -1 when that key is absent.
                    if (jsonObject["code"].asInt == 200) {
                        callback(Resource.success(jsonObject["errorCode"]?.asInt ?: -1))
                        if (action == 1 && conversation != null) {
                            getInformationGroup(conversation)
                        }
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
