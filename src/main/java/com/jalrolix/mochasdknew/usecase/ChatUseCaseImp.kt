/*
 * Fetches a compatibility reading for the signed-in account and one friend in a single blocking
 * call. It builds a request from the account's number, birthday and token plus the friend's number
 * and birthday, and adds a security value made by encrypting all of those fields together. The
 * request goes to the divine URL, and the reply's data field is decrypted with the same token. The
 * result comes back as a Resource: success with percent and content, error with the error body or
 * exception, or loading when no response object came back.
 */
package com.jalrolix.mochasdknew.usecase

import android.content.Context

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseUseCase
import com.jalrolix.mochasdknew.model.api.DivineResponse

import org.json.JSONObject

import timber.log.Timber

class ChatUseCaseImp(context: Context) : BaseUseCase(context), ChatUseCase {

    override fun getDivine(phoneNumber: PhoneNumber): Resource<DivineResponse> {
        // The same ts goes into both the encrypted string and the base map, so the two stay
        // consistent.
        val ts = System.currentTimeMillis()
        val account = ReengAccountHandler.getInstance(context).reengAccount
        val msisdn = account?.number
        val msisdnFriend = phoneNumber.jidNumber
        val birthdayMsisdn = account?.birthDayString
        val birthdayFriend = phoneNumber.birthdayString
        val accessToken = account?.token.orEmpty()
        // Field order is fixed: own number, friend number, own birthday, friend birthday, token,
        // timestamp. A missing account or birthday is written as the text "null" by the string
        // template.
        val originalData =
            "$msisdn$msisdnFriend$birthdayMsisdn${birthdayFriend}$accessToken$ts"
        val encryptedData = EncryptData.encryptDataV2(
            context,
            originalData,
            accessToken
        )
        val map = ApiProvider.createBaseMapField(ts, msisdn)
        map["msisdnFriend"] = msisdnFriend
        map["birthday_msisdn"] = birthdayMsisdn
        map["birthday_friend"] = birthdayFriend
        map["security"] = encryptedData

        val urlGetDivine = UrlConfigHelper.urlGetDivine()
        try {
            // execute() runs synchronously, so callers must invoke getDivine off the main thread.
            val response = apiProvider.commonApi.getApi(
                urlGetDivine,
                map
            ).execute()
            if (response != null) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val jsonObject = GsonProvider.parserGson.parse(it.string()).asJsonObject
                        // Only code 200 in the JSON body counts as success. Any other code, or a
                        // null body, falls through to the error below, and for an HTTP-successful
                        // response errorBody() is null.
                        if (200 == jsonObject["code"].asInt) {
                            val stringDecrypt =
                                XXTEACrypt.decryptBase64StringToString(jsonObject["data"].asString, accessToken)
                            Timber.e("getDivine data: $stringDecrypt")
                            val json = JSONObject(stringDecrypt)
                            val data = DivineResponse(
                                json.optString("percent"),
                                json.optString("content")
                            )
                            return Resource.success(data)
                        }
                    }
                }
                return Resource.error(response.errorBody()?.string())
            }
        } catch (e: Exception) {
            return Resource.error(e)
        }
        // Reached only when execute() returned a null response.
        return Resource.loading()
    }
}
