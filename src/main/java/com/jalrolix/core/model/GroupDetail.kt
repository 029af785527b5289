/*
 * Gson-mapped group details: subject, avatar path, owner and member lists, total member count and
 * a numeric state.
 */
package com.jalrolix.core.model

import com.google.gson.annotations.SerializedName

data class GroupDetail(
    @SerializedName("subject") var subject: String? = "",
    @SerializedName("avatar_path") var avatarPath: String? = "",
    @SerializedName("owner") var owner: List<Member>? = null,
    @SerializedName("member") var member: List<Member>? = null,
    @SerializedName("total_member") var totalMember: Int = 0,
    @SerializedName("state") var state: Int = 0
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore these two properties.
     */
    var linkState: Int = 0
    var groupId: String? = ""
}
