package com.jalrolix.mochasdknew.listener

import com.jalrolix.core.model.LogCallModel

/**
 * The host app's callback for the calls made or received through the SDK.
 */
interface ViettelCallListener {
    fun onMakeCall(userId: String?, callType: Int)

    fun onReceivedCall(userId: String?, callType: Int)

    fun onStartCall(userId: String?, userName: String?, callType: Int)

    fun onCalling(userId: String?, userName: String?, callType: Int, duration: Long)

    fun onFinishedCall(model: LogCallModel?, isVideoCall: Boolean)
}
