/*
 * Starts the service, refreshes the call notification, then gives the completed conversation to
 * each registered call-state listener.
 */
package com.jalrolix.core.handler.call

internal fun CallHandler.saveDataCall() {
    startService(context)
    updateNotificationCall()
    if (listCallStateListener != null) {
        for (callStateListener in listCallStateListener!!) {
            callStateListener.getConversationCompleted(conversationCall!!)
        }
    }
}
