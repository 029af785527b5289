/*
 * Forwards a new unread-message total to the SDK's registered callback, doing nothing when no
 * callback is set.
 */
package com.jalrolix.core.handler

import com.jalrolix.mochasdknew.common.MochaSDKManager

suspend fun getTotalUnreadMessageSuspend(totalUnreadMessage: Int) {
    MochaSDKManager.getInstance().sdkCallback?.onChangeTotalUnreadMessage(totalUnreadMessage)
}
