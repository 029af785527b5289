/*
 * Gson-mapped group member with an msisdn, a display name and a last avatar value.
 */
package com.jalrolix.core.model

import com.google.gson.annotations.SerializedName

data class Member(
    @SerializedName("msisdn") var msisdn: String? = "",
    @SerializedName("name") var name: String? = "",
    @SerializedName("lastAvatar") var lastAvatar: String? = ""
) {
    /**
     * Outside the constructor, so equality and copy ignore it, and it starts empty.
     */
    var avatarUrl: String = ""
}
