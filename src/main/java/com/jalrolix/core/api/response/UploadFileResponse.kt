/*
 * Gson model adding nullable thumb and link strings to BaseResponse.
 */
package com.jalrolix.core.api.response

import com.google.gson.annotations.SerializedName

data class UploadFileResponse (
    @SerializedName("thumb")
    var thumb: String?,
    @SerializedName("link")
    var link: String?
) : BaseResponse()
