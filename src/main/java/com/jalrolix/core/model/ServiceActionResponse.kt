/*
 * Gson-mapped reply listing keyword strings, message strings and actions.
 */
package com.jalrolix.core.model

import com.google.gson.annotations.SerializedName

data class ServiceActionResponse(
    @SerializedName("keyword") var keyword: List<String>? = null,
    @SerializedName("actions") var actions: List<Action>? = null,
    @SerializedName("messages") var messages: List<String>? = null
) {
    /**
     * Maps the snake_case action keys to a title, an icon and a key, each defaulting to an empty
     * string.
     */
    data class Action(
        @SerializedName("action_title") var actionTitle: String? = "",
        @SerializedName("action_icon") var actionIcon: String? = "",
        @SerializedName("action_key") var actionKey: String? = ""
    )
}
