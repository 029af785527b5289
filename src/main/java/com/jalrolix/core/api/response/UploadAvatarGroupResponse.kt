/*
 * Gson model adding a nullable avatar_date string to BaseResponse.
 */
package com.jalrolix.core.api.response

import com.google.gson.annotations.SerializedName

data class UploadAvatarGroupResponse(
    @SerializedName("avatar_date") val date: String?
) : BaseResponse()
