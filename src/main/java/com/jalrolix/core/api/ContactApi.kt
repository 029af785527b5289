/*
 * Five form POSTs with the same shape, an absolute URL plus a field map, each giving back an
 * unparsed ResponseBody. They cover one number's information, sending the phone list, removing and
 * adding numbers, and a general contact-server call.
 */
package com.jalrolix.core.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Contact sync and lookup (ApiProvider.contactApi has no converter): form posts whose replies
 * the callers decrypt with XXTEA.
 */
interface ContactApi {
    @FormUrlEncoded
    @POST
    fun getInformationByNumber(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun setListPhone(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun removePhoneNumbers(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun addPhoneNumbers(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun apiContactServer(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>
}
