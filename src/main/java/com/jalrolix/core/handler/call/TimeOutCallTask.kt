/*
 * On timeout, checks the end-call notification, passing caller side and video flag, then resets
 * the call.
 */
package com.jalrolix.core.handler.call

internal fun CallHandler.timeOutCallTask() {
    checkEndCallShowNotification(!isCaller(), callInitParam!!.isVideoCall)
    resetCall()
}
