package com.jalrolix.core.api.response

import com.google.gson.annotations.SerializedName

/**
 * Common fields of the REST replies: errorCode (200 = success for the auth calls, 0 for media
 * upload) and message (an error text, or the file id of an upload).
 */
open class BaseResponse {
    @SerializedName("errorCode")
    var errorCode: Int = -1

    @SerializedName("message")
    var message: String? = null
}
