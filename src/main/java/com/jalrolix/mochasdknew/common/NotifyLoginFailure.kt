/*
 * Sends a login failure code and message to the listener, if one is given.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.listener.ViettelAuthListener

internal fun notifyLoginFailure(listener: ViettelAuthListener?, code: Int, msg: String) {
    listener?.onLoginFailure(code, msg)
}
