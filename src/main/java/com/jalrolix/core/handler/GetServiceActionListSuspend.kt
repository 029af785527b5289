/*
 * Fetches the action list for one official account from a remote endpoint and reports through the
 * callback: loading first, then a success or an error. The account number, token, region, language
 * and desktop flag come from the handler's account object. The number, service id, token and
 * timestamp are signed and sent with those values as request fields. The response's "code" field
 * decides between the parsed model and the "desc" message.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.core.model.ServiceActionResponse
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.util.Log
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

suspend fun getServiceActionListSuspend(
    scope: CoroutineScope,
    callback: (Resource<ServiceActionResponse>) -> Unit,
    handler: ConversationHandler,
    officialId: String
) {
    try {
        callback.invoke(Resource.loading())
        val myNumber: String = handler.reengAccountHandler.getMyNumber()
        val language: String = handler.reengAccountHandler.getLanguage()
        val regionCode: String = handler.reengAccountHandler.getRegionCode()
        // The one timestamp string goes both into the signed input and into the "timestamp" field,
        // so the two always carry the same value.
        val timeStamp = System.currentTimeMillis().toString()
        val usingDesktop: String = handler.reengAccountHandler.getUsingDesktop().toString()
        val token: String = handler.reengAccountHandler.getToken()
        // Request signature over msisdn, service id, token and timestamp
        val input = StringBuilder()
            .append(myNumber)
            .append(officialId)
            .append(token)
            .append(timeStamp)
            .toString()
        // The token is both part of the signed text and the key argument; the text is the four
        // values joined with no separators, e.g. number, id, token, time.
        val security = EncryptData.encryptDataV2(handler.context, input, token)
        // Keys set below overwrite any same-named keys the base map already holds, since HashMap
        // put replaces existing entries.
        val params: HashMap<String, String?> =
            ApiProvider.createBaseMapField(timeStamp, myNumber)
        params["msisdn"] = myNumber
        params["service_id"] = officialId
        params["clientType"] = "Android"
        params["revision"] = "38"
        params["countryCode"] = regionCode
        params["languageCode"] = language
        params["desktop"] = usingDesktop
        params["timestamp"] = timeStamp
        params["security"] = security
        val call: Call<ResponseBody> = ApiProvider.getInstance(handler.context).commonApi
            .getApi(
                UrlConfigHelper.urlGetServiceActionList(),
                params
            )
        // execute() runs the request synchronously on the calling thread; a network error thrown
        // here lands in the catch below and becomes an error resource.
        val response: Response<ResponseBody>? = call.execute()
        if (response != null) {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    val json: String = response.body()!!.string()
                    val result =
                        GsonProvider.getParserGson().parse(json).asJsonObject
                    // The envelope holds an integer "code"; on 200 its "data" field is itself a
                    // JSON string, so it is read with asString and parsed a second time into the
                    // model.
                    val code: Int = result["code"].asInt
                    if (code == 200) {
                        val data = result["data"].asString
                        Log.e(scope::class.java.canonicalName, "data: $data")
                        val model: ServiceActionResponse = GsonProvider.getGsonInstance()
                            .fromJson(data, ServiceActionResponse::class.java)
                        callback.invoke(Resource.success(model))
                    } else {
                        callback.invoke(Resource.error(result["desc"].asString))
                    }
                } else callback.invoke(
                    Resource.error(
                        response.errorBody()?.toString()
                    )
                )
            } else {
                // On an unsuccessful HTTP status the error body's text becomes the error message.
                callback.invoke(Resource.error(response.errorBody()?.string()))
            }
        } else {
            callback.invoke(Resource.error(""))
        }
    } catch (e: Exception) {
        // Any exception, including malformed JSON or a missing "code" or "data" field, is logged
        // and reported as an error resource.
        Timber.e(e)
        callback.invoke(Resource.error(e))
    }
}
