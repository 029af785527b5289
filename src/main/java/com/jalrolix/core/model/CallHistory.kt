/*
 * Serializable call-log entry whose mutable child list groups further calls under it.
 */
package com.jalrolix.core.model

import java.io.Serializable

data class CallHistory(
    val friendNumber: String,
    val duration: Int,
    val time: Long,
    val direction: Int,
    val type: Int,
    val callState: Int
) : Serializable {
    var listChild: ArrayList<CallHistory>? = null

    /**
     * Creates the list on the first push, so listChild stays null until a child is added.
     */
    fun pushChildCall(callHistory: CallHistory) {
        if (listChild == null) listChild = ArrayList()
        listChild?.add(callHistory)
    }
}
