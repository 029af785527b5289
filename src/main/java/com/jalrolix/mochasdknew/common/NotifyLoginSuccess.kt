/*
 * Reports login success with the current account's jsonInfoToApp, or null when there is no
 * account.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.listener.ViettelAuthListener

internal fun notifyLoginSuccess(listener: ViettelAuthListener?, manager: MochaSDKManager) {
    listener?.onLoginSuccess(manager.reengAccountHandler.reengAccount?.jsonInfoToApp)
}
