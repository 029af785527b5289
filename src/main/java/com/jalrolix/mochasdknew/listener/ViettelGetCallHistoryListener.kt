package com.jalrolix.mochasdknew.listener

import com.jalrolix.core.model.CallHistory

/**
 * The host app's callback for MochaSDKManager.loadHistoryCall.
 */
interface ViettelGetCallHistoryListener {
    fun onLoading()

    fun onSuccess(data: List<CallHistory>?)

    fun onFailure(exception: Exception)
}
