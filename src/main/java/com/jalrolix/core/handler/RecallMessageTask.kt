/*
 * Builds a signed form request to recall one message, posts it synchronously and, only when the
 * server answers with code 200, marks the local message as recalled, saves it and refreshes the
 * conversation's last message. The callback first gets loading, then one success or error.
 * execute() blocks the calling thread.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import timber.log.Timber

/**
 * Recalls a sent message (restore/message/v2); the server passes the recall on to the receivers.
 * On success the message becomes a recalled message (type 10) here too.
 */
internal fun recallMessageTask(
    message: Message,
    handler: MessageHandlerImp,
    callback: (Resource<Message?>) -> Unit,
    conversation: Conversation
) {
    try {
        callback(Resource.loading())
        val account = handler.reengAccountHandler
        val msisdn = account.myNumber
        val token = account.token
        // One timestamp feeds both the base fields and the signed string below.
        val timeStamp = System.currentTimeMillis().toString()
        val params = ApiProvider.createBaseMapField(timeStamp, msisdn)
        params["packetId"] = message.packetId
        params["to"] = conversation.conversationKey
        params["type"] = conversation.type.toString()
        params["clientType"] = "Android"
        params["revision"] = "38"
        params["countryCode"] = account.regionCode
        params["languageCode"] = account.language
        // The signature covers msisdn, packetId, conversationKey, token and timestamp joined in
        // that order and keyed by token.
        params["security"] = EncryptData.encryptDataV2(
            handler.context, msisdn + message.packetId + conversation.conversationKey + token + timeStamp, token
        )
        val response = ApiProvider.getInstance(handler.context).commonApi
            .postApi(UrlConfigHelper.urlRecallMessage(), params).execute()
        val body = response.body()
        // The error text passed on may be null.
        if (!response.isSuccessful || body == null) {
            callback(Resource.error(response.errorBody()?.string()))
            return
        }
        val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
        // A missing code field counts as failure too, since null is not 200.
        if (jsonObject["code"]?.asInt != 200) {
            callback(Resource.error(jsonObject["desc"]?.asString))
            return
        }
        // The database row is written before the conversation is notified.
        message.messageType = Message.RECALL
        handler.mochaSDKDB.messageDao().update(message)
        handler.conversationHandler.notifyChangeLastMessage(conversation)
        callback(Resource.success(message))
    } catch (e: Exception) {
        // Network, parsing and database exceptions all end here as an error result.
        Timber.e(e)
        callback(Resource.error(e))
    }
}
