/*
 * Sends an auth failure's throwable to an optional listener with an empty message.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.core.model.Resource

internal fun notifyAuthFailure(
    callback: MochaSDKManager.Listener<Resource<Any>>?,
    result: Resource<Any>
) {
    // Exceptions thrown by the listener are printed and not passed to the caller.
    try {
        callback?.onFailure("", result.throwable)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
