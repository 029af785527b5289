/*
 * Sends one push-block setting to the server and reports the result through the callback, emitting
 * loading first and then success or an error. It signs the request from the account handler's
 * values, posts it as form fields, and maps the code in the JSON reply to the outcome; any
 * exception is logged and reported as an error.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.model.SettingBlockPush
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import timber.log.Timber

//region on/off nhận thông báo

internal suspend fun ConversationHandler.onOffNotify(
    blockModel: SettingBlockPush,
    callback: (Resource<Boolean>) -> Unit,
) {
    try {
        // The blocklist field carries a JSON array, so the single model is wrapped in a
        // one-element list before serializing.
        val list = arrayListOf<SettingBlockPush>()
        list.add(blockModel)
        val s = GsonProvider.gsonInstance.toJson(list)
        callback.invoke(Resource.loading())
        val msisdn = reengAccountHandler.myNumber
        val language = reengAccountHandler.language
        val countryCode = reengAccountHandler.regionCode
        val desktop = reengAccountHandler.usingDesktop.toString()
        val token = reengAccountHandler.token
        val timeStamp = System.currentTimeMillis().toString()
        // The signed string joins the same values that are sent as form fields, in a fixed order,
        // so any change to a field value must be mirrored here.
        val rawData = msisdn + "Android" + s + "38" + language +
                countryCode + desktop + token + timeStamp
        // The account token is used both inside the signed content and as the key argument.
        val security = EncryptData.encryptDataV2(context, rawData, token)
        val params = ApiProvider.createBaseMapField(timeStamp, msisdn)
        params["msisdn"] = msisdn
        params["clientType"] = "Android"
        params["blocklist"] = s
        params["revision"] = "38"
        params["countryCode"] = countryCode
        params["languageCode"] = language
        params["desktop"] = desktop
        params["timestamp"] = timeStamp
        params["security"] = security
        val commonApi = ApiProvider.getInstance(context).commonApi
        val response = commonApi.postApi(UrlConfigHelper.urlOnOffNotify(), params).execute()
        if (response != null) {
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    val jsonObject =
                        GsonProvider.parserGson.parse(body.string()).asJsonObject
                    // Success is decided by the code field inside the JSON body, not by the HTTP
                    // status; any other code reports desc as the error message.
                    if (jsonObject.get("code").asInt == 200) {
                        callback.invoke(Resource.success(true))
                    } else {
                        callback.invoke(Resource.error(jsonObject.get("desc").asString))
                    }
                } else {
                    callback.invoke(Resource.error(response.errorBody()?.toString()))
                }
            } else {
                callback.invoke(Resource.error("${response.errorBody()?.string()}"))
            }
        } else {
            callback.invoke(Resource.error(""))
        }
    } catch (e: Exception) {
        Timber.e(e)
        callback.invoke(Resource.error(e))
    }
}
