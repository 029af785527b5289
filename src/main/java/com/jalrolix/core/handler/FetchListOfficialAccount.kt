/*
 * Fetches the list of official accounts, saves it through the handler and hands the callback a
 * loading Resource, then a success or an error. The request is signed from the caller's number,
 * the session token and the current time, and sent with locale and client fields. The reply's data
 * field is decrypted with the token and parsed into OfficialAccountResponse. Any exception is
 * logged and reported as an error.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.core.model.OfficialAccountResponse
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal fun fetchListOfficialAccount(
    scope: CoroutineScope,
    handler: ConversationHandler,
    callback: (Resource<ArrayList<OfficialAccount>>) -> Unit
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
        // Unlike the group requests, the signature input has no group id: msisdn + token + time,
        // so 84901, t and 1700 give 84901t1700.
        val stringRequest = StringBuilder(msisdn)
            .append(token)
            .append(timeString)
            .toString()

        // Request signature, encrypted with the session token
        val security = EncryptData.encryptDataV2(handler.context, stringRequest, token)
        val data = ApiProvider.createBaseMapField(timeString, msisdn)
        data["msisdn"] = msisdn
        data["clientType"] = "Android"
        data["revision"] = "38"
        data["countryCode"] = regionCode
        data["languageCode"] = language
        data["desktop"] = isDesktop
        data["timestamp"] = timeString
        data["security"] = security

        // execute() runs the request synchronously and blocks the calling thread until the server
        // answers or the call fails.
        val responseBody = ApiProvider.getInstance(handler.context).commonApi
            .getApi(UrlConfigHelper.urlGetOfficialAccount(), data)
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
                    // Only code 200 is accepted; any other code reports the server's desc field as
                    // the error message.
                    if (code == 200) {
                        val data = jsonObject["data"].asString
                        val dataDecrypt = XXTEACrypt.decryptBase64StringToString(
                            data,
                            handler.reengAccountHandler.token
                        )
                        val listOfficialAccount = arrayListOf<OfficialAccount>()

                        // An empty or null decrypted payload, or a reply without listOfficial,
                        // yields an empty list rather than an error.
                        if (!dataDecrypt.isNullOrEmpty()){
                            val officialReponse = GsonProvider.gsonInstance.fromJson(
                                dataDecrypt,
                                OfficialAccountResponse::class.java
                            )

                            val list = officialReponse.listOfficial
                            if (list != null){
                                listOfficialAccount.addAll(list)
                            }
                        }

                        // The list is saved through the handler before the callback runs, and this
                        // happens even when the list is empty.
                        handler.saveListOfficialAccount(listOfficialAccount)
                        callback(Resource.success(listOfficialAccount))
                    } else {
                        // A reply with no desc field throws here, and the catch reports that
                        // exception instead.
                        val desc = jsonObject["desc"].asString
                        callback(Resource.error(desc))
                    }
                } else {
                    val error = responseBody.errorBody()
                    callback(Resource.error(error?.toString()))
                }
            } else {
                val error = responseBody.errorBody()
                // A null errorBody is passed on as a null message.
                callback(Resource.error(error?.string()))
            }
        } else {
            callback(Resource.error(""))
        }
    } catch (e: Exception) {
        // Any exception from signing, the call, parsing, decryption or the callback itself is
        // logged and passed to the callback as an error.
        Timber.e(e)
        callback(Resource.error(e))
    }
}
