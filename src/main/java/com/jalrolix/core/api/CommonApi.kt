/*
 * Three endpoint-agnostic calls in which only the URL and the maps change from one use to the
 * next: a form POST, a GET whose map becomes the query string, and a multipart upload. Callers
 * such as BackupMessageHandler run them with execute() and read the body with string().
 */
package com.jalrolix.core.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The generic REST calls (ApiProvider.commonApi has no converter, so replies are raw bodies that
 * the callers parse and decrypt).
 */
interface CommonApi {
    @FormUrlEncoded
    @POST
    fun postApi(@Url url: String, @FieldMap fields: Map<String, String?>): Call<ResponseBody>

    @GET
    fun getApi(@Url url: String, @QueryMap params: Map<String, String?>): Call<ResponseBody>

    @Multipart
    @POST
    fun uploadApi(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody?>,
        @Part file: MultipartBody.Part
    ): Call<ResponseBody>
}
