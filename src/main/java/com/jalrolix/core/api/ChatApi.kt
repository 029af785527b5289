/*
 * Retrofit declarations for two multipart uploads that share one request shape: an absolute URL,
 * extra headers, named text parts and one file part. Each returns a Call that the caller runs;
 * only the reply type differs.
 */
package com.jalrolix.core.api

import com.jalrolix.core.api.response.UploadAvatarGroupResponse
import com.jalrolix.core.api.response.UploadFileResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

/**
 * Media uploads (ApiProvider.chatApi): multipart form fields plus the file part "uploadfile".
 */
interface ChatApi {
    @Multipart
    @POST
    fun sendFile(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody?>,
        @Part file: MultipartBody.Part
    ): Call<UploadFileResponse>

    @Multipart
    @POST
    fun uploadAvatarGroupFile(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody?>,
        @Part file: MultipartBody.Part
    ): Call<UploadAvatarGroupResponse>
}
