/*
 * Contract for turning call events into notifications: a call being notified, a cancellation, a
 * missed call and an ongoing call. notifyCall, cancel and showMissCallNotification must be
 * implemented.
 */
package com.jalrolix.core.listener

import com.jalrolix.database.entity.Conversation
import com.jalrolix.util.Log

interface CallNotificationCallback {
    fun notifyCall(
        conversation: Conversation,
        action: Int,
        callType: Int,
        isGroupCall: Boolean = false
    )

    fun cancel(conversation: Conversation)

    /**
     * By default this only logs the method name, so implementers that skip it show nothing.
     */
    fun cancelMiscall(conversation: Conversation) {
        Log.e(this.javaClass.canonicalName, "cancelMiscall")
    }

    fun showMissCallNotification(
        conversation: Conversation,
        isGroupCall: Boolean = false
    )

    fun notifyCallOnGoing(
        conversation: Conversation,
        callStatus: Int,
        callType: Int,
        isGroupCall: Boolean = false
    ) {
        // This default does nothing beyond logging, just like cancelMiscall.
        Log.e(this.javaClass.canonicalName, "notifyCallOnGoing")
    }
}
