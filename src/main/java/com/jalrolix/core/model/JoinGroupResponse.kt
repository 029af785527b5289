/*
 * Gson-mapped reply to a join-group request, holding a code, an error code and a response string.
 */
package com.jalrolix.core.model

import com.google.gson.annotations.SerializedName

data class JoinGroupResponse(
    @SerializedName("code") var code: Int = 0,
    @SerializedName("errorCode") var errorCode: Int = 0,
    @SerializedName("response") var response: String? = "",
)
