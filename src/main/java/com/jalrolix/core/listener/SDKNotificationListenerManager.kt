/*
 * Process-wide singleton that holds at most one CallNotificationCallback and forwards call
 * notification requests to it. Each method is a no-op when no callback is registered.
 */
package com.jalrolix.core.listener

import com.jalrolix.database.entity.Conversation

object SDKNotificationListenerManager {
    /**
     * This is a single shared slot, so registering a new callback replaces the previous one.
     */
    private var callNotificationCallback: CallNotificationCallback? = null

    /**
     * Passing null unregisters the current callback.
     */
    fun setCallNotificationCallback(callback: CallNotificationCallback?) {
        callNotificationCallback = callback
    }

    fun notifyCall(
        conversation: Conversation,
        action: Int,
        callType: Int,
        isGroupCall: Boolean = false
    ) {
        callNotificationCallback?.notifyCall(conversation, action, callType, isGroupCall)
    }

    fun cancel(conversation: Conversation) {
        callNotificationCallback?.cancel(conversation)
    }

    fun cancelAll(conversation: Conversation) {
        callNotificationCallback?.cancel(conversation)
    }

    fun cancelMissCall(conversation: Conversation) {
        // When this reaches an implementer that has not overridden cancelMiscall, it only logs.
        callNotificationCallback?.cancelMiscall(conversation)
    }

    fun showMissCallNotification(
        conversation: Conversation,
        isGroupCall: Boolean = false
    ) {
        callNotificationCallback?.showMissCallNotification(conversation, isGroupCall)
    }

}
