/*
 * Begins a call once permissions are granted, either placing an outgoing call or continuing an
 * incoming one. For an outgoing call it initialises the call, arms a timeout, notifies listeners
 * and the SDK, and runs the call task on a background dispatcher. Otherwise it passes the stored
 * incoming data to the RTC helper.
 */
package com.jalrolix.core.handler.call

import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.mochasdknew.common.MochaSDKManager
import kotlinx.coroutines.launch
import timber.log.Timber

internal fun CallHandler.startCallAfterCheckPermission(sessionCall: String) {
    conversationHandler.addConversationChangePhoneNumberEvent(this)

    // 1: this side is placing the call
    if (callTypeRequest == 1) {
        if (callInitParam == null) {
            callInitParam = CallInitParam()
        }
        val cuJidReceiver = numberPartnerRequest!!
        val cuJidSender = myJidNumber!!
        val cuCallReceiver = numberPartnerRequest!!
        initCall(
            cuJidReceiver, cuJidSender, cuCallReceiver, sessionCall, 1,
            isCallOutRequest, isVideoRequest
        )
        // 60000 ms gives the outgoing call 60 seconds.
        startTimeOutTask(60000L)
        notifyCallInitCompleted()
        // 1 = voice, 2 = video, 3 = call out
        var status = 1
        // Call-out wins over video, so a call-out video request reports status 3.
        if (isCallOutRequest) {
            status = 3
        } else if (isVideoRequest) {
            status = 2
        }
        MochaSDKManager.instance.notifyMakeCall(numberPartnerRequest, status)
        callHandlerScope.launch(appExecutors.dispatcher) {
            startCallTask()
        }
        SDKNotificationListenerManager.notifyCall(
            conversationCall!!,
            currentCallState, callTypeRequest, false
        )
    } else if (inComingCallData != null && callInitParam != null) {
        // The safe call skips this step when no helper exists.
        callRTCHelper?.startCall(callInitParam!!, inComingCallData!!, isAnswerCall)
    } else {
        Timber.e("start call err :  inComingCallData = null or callInitParam = null")
    }
}
