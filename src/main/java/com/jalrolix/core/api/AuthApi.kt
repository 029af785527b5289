package com.jalrolix.core.api

import com.jalrolix.core.api.response.BaseResponse
import com.jalrolix.core.api.response.CheckTokenAuthResponse
import com.jalrolix.core.api.response.OtpResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Login and push registration (ApiProvider.authApi: Gson replies, no Rx adapter). Every call takes
 * the absolute URL built by UrlConfigHelper.
 */
interface AuthApi {
    @FormUrlEncoded
    @POST
    fun getOTP(@Url url: String, @FieldMap fields: Map<String, String?>): Call<OtpResponse>

    @FormUrlEncoded
    @POST
    fun checkAuthToken(@Url url: String, @FieldMap fields: Map<String, String?>): Call<CheckTokenAuthResponse>

    /** The same check with the fields sent as one JSON body. */
    @POST
    fun checkAuthToken(@Url url: String, @Body json: String): Call<CheckTokenAuthResponse>

    @FormUrlEncoded
    @POST
    fun registerRegId(@Url url: String, @FieldMap fields: Map<String, String?>): Call<BaseResponse>
}
