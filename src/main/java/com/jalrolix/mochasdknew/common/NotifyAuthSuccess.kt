/*
 * Sends an auth result to an optional listener's onSuccess, printing any exception it throws.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.core.model.Resource

internal fun notifyAuthSuccess(callback: MochaSDKManager.Listener<Resource<Any>>?, result: Resource<Any>) {
    try {
        callback?.onSuccess(result)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
