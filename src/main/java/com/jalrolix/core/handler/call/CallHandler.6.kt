package com.jalrolix.core.handler.call

import android.content.Context
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.ui.call.CallActivity
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallPacket
import timber.log.Timber

class CallHandler private constructor(val context: Context) : CallRTCHelper.CallRTCListener,
    (String, String) -> Unit {

    // -1 means no call is in progress
    var currentCallState = -1
        private set

    private var isAcceptCall = false
    var isEnableAudio = false
    private var isEnableVideoCall = false
    var isVideoRequest = false
        private set
    private var isCallOutRequest = false
    var isPartnerEnableVideoCall = false
    private var isExistCallGSM = false
    private var isInitWebRTCSuccess = false
    private var isFakeCall = false

    private var timer: Timer? = null

    private var timeDurationCall: Long = 0
    private var timeStartCurrentCall: Long = 0

    private var numberPartnerRequest: String? = null
    private var callTypeRequest = 0

    private var callInitParam: CallInitParam? = null

    var conversationCall: Conversation? = null
        private set

    private var inComingCallData: CallData? = null

    private val audioCallHandler = AudioHandler(this).apply {
        initAudioCallModel()
    }

    var callRTCHelper: CallRTCHelper? = null

    private var listCallStateListener: MutableList<CallStateListener>? = ArrayList()


    companion object {
        private var instance: CallHandler? = null

        fun getInstance(context: Context): CallHandler =
            instance ?: synchronized(this) {
                CallHandler(context).also {
                    Timber.d("thread id = " + Thread.currentThread().id)
                    instance = it
                }
            }
    }

    @Synchronized
    private fun handleAcceptCall(isOnlyAudio: Boolean) {
        // The body runs later on the main dispatcher, so @Synchronized covers only the launch, not
        // the state changes inside.
        callHandlerScope.launch(appExecutors.mainDispatcher) {
            stopTimerTimeOut()
            stopMediaPlayer()
            // Timers and ringtone are stopped first, so they also stop when the call ended before
            // this ran.
            if (!isExistCall()) {
                return@launch
            }

            isAcceptCall = true
            audioCallHandler.requestAudioFocus()

            // Answering audio-only clears video locally, in the shared param and for the partner,
            // and listeners are told.
            if (isOnlyAudio) {
                isEnableVideoCall = false
                callInitParam?.isVideoCall = false
                isPartnerEnableVideoCall = false
                listCallStateListener?.forEach {
                    it.answerOnlyAudio()
                }
            } else if (isAllowVideoCall) {
                isPartnerEnableVideoCall = true
            }

            if (isInitWebRTCSuccess) {
                callRTCHelper?.changeVideoEnable(isEnableVideoCall)
                callRTCHelper?.setEnableAudio(isEnableAudio)
                callInitParam?.let { param ->
                    if (isPartnerEnableVideoCall) {
                        notifyPartEnableVideo(true)
                    }

                    // Queued candidates are flushed before the state changes. Candidates that
                    // arrive afterwards go straight to addCallData.
                    callRTCHelper?.putAllCallDataFromQueue()
                    if (param.isCallOut) {
                        callConnectStateChange(200)
                    } else {
                        callConnectStateChange(198)
                    }
                    conversationCall?.apply {
                        SDKNotificationListenerManager.notifyCall(
                            this, currentCallState, callTypeRequest
                        )
                    }
                }
            } else {
                // State 199 is used when accepting before WebRTC init has succeeded, so no media
                // settings or queue flush are applied.
                callConnectStateChange(199)
            }
        }
    }

    // message 95 drives the call duration timer
    private fun startTimeCall() {
        // The check avoids queuing a second tick message, which would double-count duration.
        if (!handleTimerCall.hasMessages(95)) {
            handleTimerCall.sendEmptyMessage(95)
        }
        callHandlerScope.launch(Dispatchers.Main) {
            // 3: call out, 2: video call, 1: audio call
            val callType = if (isCallOutRequest) 3 else if (isVideoRequest) 2 else 1
            callInitParam?.let {
                MochaSDKManager.getInstance().notifyStartCall(it.numberCaller, it.numberCallee, callType)
            }
        }
    }

    fun stopTimeCall() {
        // Removing message 95 stops the ticks. timeDurationCall is not reset here.
        handleTimerCall.removeMessages(95)
    }

    fun notifyTimeCall() {
        for (listener in listCallStateListener!!) {
            listener.timeCall(CoreUtils.convertLongTimeToTime(timeDurationCall))
        }
        callHandlerScope.launch(Dispatchers.Main) {
            // 3: call out, 2: video call, 1: audio call
            val callType = if (isCallOutRequest) 3 else if (isVideoRequest) 2 else 1
            callInitParam?.let {
                MochaSDKManager.getInstance().notifyCalling(
                    it.numberCaller, it.numberCallee, callType, timeDurationCall
                )
            }
        }
    }

    private fun onlyInitCallParam(callPacket: ReengCallPacket, numberZalo: String) {
        // An existing param is kept, and only caller and video flag are overwritten.
        if (callInitParam == null) {
            callInitParam = CallInitParam()
        }
        callInitParam?.apply {
            this.numberCaller = numberZalo
            this.isVideoCall = callPacket.isVideoCall
        }
    }

    private fun handleIncomingCall(callPacket: ReengCallPacket, conversation: Conversation) {
        this.conversationCall = conversation
        val callMessage = callMessageMapping.mapPacketToCallMessage(callPacket, conversation)

        if (callInitParam == null) {
            callInitParam = CallInitParam()
        }
        callInitParam?.apply {
            // A zero from the message means unset, so defaults apply in ms: ICE time-out 15000,
            // restart period 5000, zero-bandwidth end 25000, disconnect-to-reconnect 4000. The
            // restart loop defaults to 1.
            this.iceTimeout = if (callMessage.iceTimeout == 0) 15000 else callMessage.iceTimeout
            this.restartICEDelay = callMessage.restartICEDelay
            this.restartICEPeriod =
                if (callMessage.restartICEPeriod == 0L) 5000 else callMessage.restartICEPeriod
            this.restartICELoop =
                if (callMessage.restartICELoop == 0) 1 else callMessage.restartICELoop
            this.zeroBwEndCall =
                if (callMessage.zeroBwEndCall == 0L) 25000 else callMessage.zeroBwEndCall
            this.network2failedTime = callMessage.network2failedTime
            this.timedis2recon = if (callMessage.timedis2recon == 0L) 4000 else
                callMessage.timedis2recon
            this.timeRestartBw = callMessage.timeRestartBw
            this.delayRestartOnFailed = callMessage.delayRestartOnFailed
            this.bundlePolicy = callMessage.bundlePolicy
            this.rtcpMuxPolicy = callMessage.rtcpMuxPolicy
            this.iceTransportsType = callMessage.iceTransportsType
            this.currentIceServers = CallRTCHelper.convertStringeeIceServers(callMessage.iceServers)
        }
        initCall(
            conversation.conversationKey,
            callMessage.caller!!,
            callMessage.callee!!,
            callPacket.callSession,
            2,
            false,
            callPacket.isVideoCall
        )
        callHandlerScope.launch(Dispatchers.Main) {
            notifyCallInitCompleted()
            MochaSDKManager.getInstance().notifyReceivedCall(
                callMessage.caller,
                if (callPacket.isVideoCall) {
                    2
                } else {
                    1
                }
            )
        }
        inComingCallData = callMessage.callData
        // The state becomes 180 before the ringing reply is sent and before the UI opens.
        callConnectStateChange(180)
        sendCallMessage(ReengCallPacket.CallError.ringing, conversationCall, null)

        callHandlerScope.launch(Dispatchers.Main) {
            audioCallHandler.ringPhone()
            conversationHandler.addConversationChangePhoneNumberEvent(this@CallHandler)
            // The catch covers only ClassNotFoundException. The ringtone and conversation listener
            // are already started by then.
            try {
                startSaveDataCall(
                    conversation.conversationKey, callInitParam!!.isVideoCall,
                    2
                )
                SDKNotificationListenerManager.notifyCall(
                    conversationCall!!,
                    currentCallState,
                    callTypeRequest
                )
                CallActivity.startIncomingCall(context)
            } catch (e: ClassNotFoundException) {
                Timber.e(e)
            }
        }
    }


    fun startTimeOutTask(timeOut: Long) {
        if (timer == null) {
            timer = Timer()
        }
        val timerTaskTimeOut = object : TimerTask() {
            // This runs on the Timer thread. Only the connect time-out handling is moved to the
            // main thread.
            override fun run() {
                Timber.e("time out call connect")
                if (!isExistCall()) {
                    return
                }

                insertMessageCall(
                    502,
                    conversationCall!!,
                    callInitParam!!.numberCaller!!,
                    timeStartCurrentCall,
                    callInitParam!!.isVideoCall
                )
                callHandlerScope.launch(Dispatchers.Main) {
                    onTimeOutCallConnect()
                }
            }
        }
        timer!!.schedule(timerTaskTimeOut, timeOut)
    }

    private fun stopTimerTimeOut() {
        if (timer == null) {
            return
        }
        // A cancelled Timer cannot schedule again, so it is dropped here and startTimeOutTask
        // creates a fresh one.
        timer!!.cancel()
        timer = null
    }


    @Synchronized
    private fun handleReceivedCallCandidate(callPacket: ReengCallPacket) {
        if (isExistCall()) {
            // Below state 198 the call is not yet accepted, so candidates are queued.
            // handleAcceptCall flushes the queue before it moves the state to 198 or 200.
            if (currentCallState >= 198) {
                callRTCHelper?.addCallData(callPacket.callData, callInitParam!!.isCallOut)
            } else {
                callRTCHelper?.addCallDataToQueue(callPacket.callData)
            }
        }
    }

    @Synchronized
    private fun handleReceivedCallRemoveCandidate(callPacket: ReengCallPacket) {
        if (isExistCall()) {
            if (currentCallState >= 198) {
                callRTCHelper?.removeCallData(callPacket.callData, callInitParam!!.isCallOut)
            } else {
                callRTCHelper?.removeCallDataFromQueue(callPacket.callData)
            }
        }
    }

    private fun handleReceiveSdp(
        callPacket: ReengCallPacket,
        conversation: Conversation,
        numberZalo: String
    ) {
        // The packet is addressed to this user, so it is an offer. Otherwise it belongs to the
        // current call's other side and is added as call data.
        if (callPacket.callee == myJidNumber) {
            // The caller already ended before the offer was handled, so it only becomes a missed
            // call.
            if ("end" == callPacket.attrStatus) {
                insertMessageCall(
                    502, numberZalo,
                    callPacket.timeSend, callPacket.isVideoCall
                )
                CallNotificationManager.getInstance(context)
                    .showMissCallNotification(conversation, callPacket.isVideoCall)
            } else if (isExistCall()) {
                // A second offer during any existing call gets a busy reply and is logged as
                // missed.
                sendBusyCallMessage(conversation, callPacket)
                insertMessageCall(
                    502, numberZalo,
                    callPacket.timeSend, callPacket.isVideoCall
                )
                CallNotificationManager.getInstance(context)
                    .showMissCallNotification(conversation, callPacket.isVideoCall)
            } else {
                // The ringing window shrinks by the delivery delay between timeSend and
                // timeReceive.
                val timeOut =
                    getTimeOutIncomingCall(callPacket.timeSend, callPacket.timeReceive)
                // too little time left to answer: record it as a missed call
                if (timeOut < 500L) {
                    insertMessageCall(
                        502,
                        numberZalo, callPacket.timeSend, callPacket.isVideoCall
                    )
                    CallNotificationManager.getInstance(context)
                        .showMissCallNotification(conversation, callPacket.isVideoCall)
                    return
                }

                handleIncomingCall(callPacket, conversation)
                // The time-out timer starts only after the call is set up and ringing.
                startTimeOutTask(timeOut)
            }
        } else {
            if (isExistCall()) {
                callRTCHelper?.addCallData(callPacket.callData, callInitParam!!.isCallOut)
            }
        }
    }

    private fun checkCallSession(callSession: String?): Boolean {
        return if (callInitParam != null) {
            // A missing param or a null session on either side never matches. The comparison is
            // case-sensitive.
            callInitParam?.callSession != null && callSession != null && callInitParam!!.callSession.equals(
                callSession, ignoreCase = false
            )
        } else {
            false
        }
    }


    /**
     * A call counts as in progress while a partner number is pending, the state is set, a fake
     * call runs, or a GSM call is active. Any one of these makes a new offer get a busy reply.
     */
    fun isExistCall(): Boolean {
        return numberPartnerRequest != null || currentCallState != -1
                || isFakeCall || isExistCallGSM
    }
}
