/*
 * Fetches the sticker collection list with a blocking Retrofit call, so it must run off the main
 * thread. The request carries the account's number and region, a request time, and a signature
 * encrypted with the token over number+token+time. When the host is "reeng" the body is parsed
 * directly as StickerCollectionResponse. For other hosts the body is an envelope whose "data"
 * field is XXTEA-decrypted with the token, and only when its code is 200.
 */
package com.jalrolix.mochasdknew.remote_source

import android.content.Context

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Sticker
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.api.StickerCollectionResponse
import com.jalrolix.mochasdknew.util.TimerHelper

import org.json.JSONObject

import retrofit2.HttpException

class SickerRemoteSourceImp(
        val urlConfigHelper: UrlConfigHelper,
        private val accountHandler: ReengAccountHandler, val context: Context
) : StickerRemoteSource {
    /**
     * Lazy, so the ApiProvider instance is obtained on the first request rather than at
     * construction.
     */
    private val apiProvider: ApiProvider by lazy {
        ApiProvider.getInstance(context);
    }

    override fun getListSticker(collection_id: Int): List<Sticker>? {
        return null
    }

    @Throws(Exception::class)
    override fun getListStickerCollection(): StickerCollectionResponse? {
        val url = UrlConfigHelper.urlGetListStickerCollection()
        // The same reqTime feeds both the signed string and the reqTime field, so both must come
        // from this one value.
        val reqTime = TimerHelper.getCurrentTime()
        val dataEncrypted = EncryptData.encryptDataV2(
                context,
                "${accountHandler.myNumber}${accountHandler.token}${reqTime}", accountHandler.token
        )
        val requestBody = ApiProvider.createBaseMapField(reqTime, accountHandler.myNumber)
        // These fields are written after the base map is built, so they replace any entries under
        // the same keys.
        requestBody["countryCode"] = accountHandler.regionCode
        requestBody["reqTime"] = reqTime.toString()
        requestBody["msisdn"] = accountHandler.myNumber
        requestBody["dataEncrypt"] = dataEncrypted

        val response =
                apiProvider.commonApi.getApi(url, requestBody).execute()
        response?.let { it ->
            it.body()?.let {
                val json = it.string()
                json?.let {
                    try {
                        if (MochaSDKManager.getInstance().host == "reeng") {
                            return GsonProvider.getGsonInstance().fromJson(
                                    json,
                                    StickerCollectionResponse::class.java
                            )
                        }

                        val jsonObject = JSONObject(json)
                        // A missing code makes optInt return 0, so any envelope without code 200
                        // yields null instead of an exception.
                        return if (jsonObject.optInt("code") == 200) {
                            val decryptedString: String = XXTEACrypt.decryptBase64StringToString(
                                    jsonObject.optString("data"),
                                    accountHandler.token
                            )
                            GsonProvider.getGsonInstance()
                                    .fromJson(
                                            decryptedString,
                                            StickerCollectionResponse::class.java
                                    )
                        } else {
                            null
                        }
                    } catch (e: java.lang.Exception) {
                        // Any JSON, decryption or Gson failure reaches the caller wrapped in a
                        // plain Exception.
                        throw java.lang.Exception(e)
                    }
                }
                return null
            } ?: run {
                // Retrofit leaves body() null for unsuccessful HTTP responses, so those surface as
                // an HttpException carrying the response.
                throw HttpException(response)
            }
        }
        return null
    }
}
