package com.jalrolix.core.handler.call

import android.annotation.SuppressLint
import android.content.Context
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.model.LogCallModel
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.stringee.StringeeStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallPacket
import timber.log.Timber

class CallHandler private constructor(internal val context: Context) : CallRTCHelper.CallRTCListener,
    (Any?, Any?) -> Any? {
    internal var callInitParam: CallInitParam? = null
    var conversationCall: Conversation? = null
        private set
    private var countTimeDisconnect = 0
    internal var inComingCallData: CallData? = null
    private var isAcceptCall = false
    private var isStartedCall = false
    private var isAnswerCall = false
    private var isCalleeBusy = false
    internal var isEnableVideoCall = false
    private var isHasErrorCamera = false
    private var isVideoRequest: Boolean = false
    private var isInitCallCompleted = false
    private var isPartnerEnableVideoCall = false
    private var isPartnerRequestingVideoCall = false
    private var isRequestingVideoCall = false
    var isOnlyAudio = false
        private set
    private var isInitWebRTCSuccess = false
    private var isSendAnswerCallSuccess = false
    private var isStartService = false
    private var listPackIdReceiveSession: MutableList<String>? = null
    private var localStream: StringeeStream? = null
    private var namePartnerRequest: String? = null
    internal var numberPartnerRequest: String? = null
    private var remoteStream: StringeeStream? = null
    internal var timeCallConnected = 0L
    internal var timeDurationCall = 0L
    private var timeStampDisconnect = 0L
    private var timeStartCurrentCall = 0L
    private var currentCallState = -1
    internal lateinit var audioCallHandler: AudioHandler
    internal var listCallStateListener: MutableList<CallStateListener>? = null
    var isCaller = false

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CallHandler? = null

        /**
         * Double-checked locking on a volatile field. The context from the first call is kept for
         * the life of the process, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): CallHandler {
            return instance ?: synchronized(this) {
                instance ?: CallHandler(context).also {
                    Timber.d("thread id = " + Thread.currentThread().id)
                    instance = it
                }
            }
        }
    }

    private fun insertMessageCall(
        stateCall: Int,
        partnerNumber: String,
        numberCaller: String,
        timeStartCall: Long,
        isVideoCall: Boolean,
        conversationType: Int = 0
    ) {
        // The conversation is found or created on the background dispatcher before the message is
        // built. conversationType lands in the threadId slot of the overload below, so it feeds
        // the packet ID.
        getCallHandlerScope().launch(getAppExecutors().dispatcher) {
            val conversation =
                conversationHandler.findOrCreateConversationAndSavePhoneNumber(partnerNumber, partnerNumber)
            insertMessageCall(stateCall, conversation, numberCaller, timeStartCall, isVideoCall, conversationType)
        }
    }

    private fun insertMessageCall(
        callState: Int,
        conversation: Conversation,
        numberCaller: String,
        timeCall: Long,
        isVideoCall : Boolean,
        threadId: Int = 0,
        isCallOut : Boolean = false
    ) {
        // isHasInCall is true only once currentCallState has reached 180 or higher; resetCall puts
        // it back to -1, so a reset call never passes this.
        val incomingMessage = buildCallMessage(
            callState,
            conversation.conversationKey,
            numberCaller,
            timeCall,
            isVideoCall,
            threadId,
            currentCallState >= 180,
            isCallOut
        )
        // The message and its ID are built on the calling thread. Only storage runs in the
        // coroutine, so the call log below may be written before the message row.
        getCallHandlerScope().launch(getAppExecutors().dispatcher) {
            val tempConversation =
                conversationHandler.addMessageToConversation(incomingMessage, conversation)
            // Listeners get the message before it has a conversation ID or a database ID. If the
            // insert throws, the error is only logged and the emitted message keeps no ID.
            messageHandler.emitCallMessage(incomingMessage, tempConversation)
            incomingMessage.setConversationId(tempConversation.id)
            try {
                // Insert callMess to database
                incomingMessage.id = mochaDatabase.messageDao().insert(incomingMessage)
            } catch (e: Exception) {
                Timber.e(e.message)
            }
        }

        // InsertCallLog
        val logCall = LogCallModel()
        callInitParam?.run {
            logCall.callerNumber = numberCaller
            logCall.receiverNumber = numberCallee
        }
        logCall.timeStartCall = timeCall
        logCall.duration = timeDurationCall
        // callerNumber is set only when callInitParam is present, so direction depends on that
        // object not being null.
        val myNumber = logCall.callerNumber
        // 0: outgoing, 1: incoming
        logCall.direction =
            if (isCaller(myNumber)) {
                0
            } else {
                1
            }
        if (isCallOut){
            logCall.setCallOut()
        } else {
            if (isVideoCall) {
                logCall.setVideoCall()
            } else {
                logCall.setVoiceCall()
            }
        }

        // A state code not listed here leaves the log state at the LogCallModel default.
        when (callState) {
            501 -> {
                logCall.setStateCancel()
            }
            500 -> {
                logCall.setStateBusy()
            }
            503 -> {
                logCall.setStateNormal()
            }
            502 -> {
                logCall.setStateMiss()
            }
            505 -> {
                logCall.setStateRejected()
            }
            504 -> {
                logCall.setStateTimeout()
            }
        }

        // Insert LogCall
        getCallHandlerScope().launch(Dispatchers.Main) {
            insertCallLog(logCall)
        }
    }

    /**
     * The contact number is used both as the partner and as the caller.
     */
    private fun insertMessageCall(
        callState: Int,
        contactNumber: String,
        timeCall: Long,
        isVideoCall : Boolean
    ) {
        insertMessageCall(callState, contactNumber, contactNumber, timeCall, isVideoCall)
    }

    private fun buildCallMessage(
        state: Int,
        conversationId: String,
        partnerNumber: String,
        timeCall: Long,
        isVideoCall: Boolean,
        threadId: Int,
        isHasInCall: Boolean = false,
        isCallOut: Boolean = false
    ): MochaCallMessage {
        // 0: outgoing, 1: incoming
        val direction =
            if (isCaller(partnerNumber)) {
                0
            } else {
                1
            }
        // 11: call out, 9: video call, 8: voice call
        val messageType =
            if (isCallOut) {
                11
            } else {
                if (isVideoCall) {
                    9
                } else {
                    8
                }
            }

        // The "8" prefix is used whatever messageType is; only threadId varies the ID.
        val packetId =
            GenPacketIDHelper.getInstance().getMessagePacketId(
                "8",
                threadId
            )
        var callMessage: MochaCallMessage
        // Incoming: the partner is the sender and the message starts with read state 2. Outgoing:
        // this user is the sender and the status is 8. In both cases a duration of zero or less is
        // left unset.
        if (direction == 1) {
            callMessage =
                MochaCallMessage(conversationId, myJidNumber.orEmpty(), timeCall, packetId, conversationId)
            callMessage.setReadState(2)
            if (timeDurationCall > 0) {
                callMessage.setDuration(timeDurationCall)
            }
        } else {
            callMessage =
                MochaCallMessage(myJidNumber.orEmpty(), conversationId, timeCall, packetId, conversationId)
            callMessage.setStatus(8)
            if (timeDurationCall > 0) {
                callMessage.setDuration(timeDurationCall)
            }
        }
        callMessage.setCallState(state)
        callMessage.setMessageType(messageType)
        callMessage.setDirection(direction)
        return callMessage
    }

    /**
     * This clears per-call state but keeps the same callInitParam object, which reset() clears in
     * place. isCaller and the singleton instance are left unchanged.
     */
    internal fun resetCall() {
        timeCallConnected = 0
        countTimeDisconnect = 0
        currentCallState = -1
        callInitParam?.run {
            reset()
        }
        isPartnerEnableVideoCall = false
        isEnableVideoCall = false
        isRequestingVideoCall = false
        isPartnerRequestingVideoCall = false
        isAnswerCall = false
        isInitCallCompleted = false
        conversationCall = null
        inComingCallData = null
        timeDurationCall = 0
        timeStartCurrentCall = 0
        localStream = null
        remoteStream = null
        // The list is emptied before being dropped, so any holder of the old reference sees it
        // empty.
        listPackIdReceiveSession?.run {
            listPackIdReceiveSession?.clear()
        }
        listPackIdReceiveSession = null
        isAcceptCall = false
        // Restores audio-on and speaker-off so the next call starts from these defaults.
        setEnableAudio(true)
        setEnableSpeaker(false)
        isStartedCall = false
        isSendAnswerCallSuccess = false
        isOnlyAudio = false
        timeStampDisconnect = 0
        isInitWebRTCSuccess = false
        numberPartnerRequest = null
        namePartnerRequest = null
        isVideoRequest = false
        isVideoRequest = false
        isHasErrorCamera = false
        isStartService = false
        isCalleeBusy = false
    }

    private fun sendMessageEndCall(isBusy: Boolean) {
        sendCallMessage(
            if (isBusy) ReengCallPacket.CallError.busyCall else ReengCallPacket.CallError.endCall,
            conversationCall,
            null
        )
    }

    private fun sendMessageEndCallOut() {
        callInitParam?.run {
            sendCallOutMessage(ReengCallOutPacket.CallOutType.stop_call, null, conversationCall, null, null)
        }
    }

    /**
     * The timeout timer, media player and ringtone are stopped before the existence check. They
     * stop even when no call exists and the call is then ended.
     */
    @Synchronized
    fun handleAnswerCall(isOnlyAudio: Boolean) {
        stopTimerTimeOut()
        stopMediaPlayer()
        audioCallHandler.stopRingTone()
        audioCallHandler.requestAudioFocus()
        if (!isExistCall()) {
            handleEndCall(true)
            return
        }
        this.isOnlyAudio = isOnlyAudio
        isAnswerCall = true
        // Audio-only also clears callInitParam.isVideoCall, so the accept packet built later
        // reports no video.
        if (isOnlyAudio) {
            isEnableVideoCall = false
            callInitParam?.run {
               isVideoCall = false
            }
            isPartnerEnableVideoCall = false
            isPartnerRequestingVideoCall = false
        } else {
            if (isPartnerEnableVideoCall) {
                isPartnerRequestingVideoCall = false
            }
            isPartnerRequestingVideoCall = false
            if (callInitParam?.isVideoCall == true) {
                isEnableVideoCall = true
            }
        }
        sendMessageCallAccept()
    }

    /**
     * With no network this only shows a toast. The call is neither ended nor reported as failed.
     */
    private fun sendMessageCallAccept() {
        if (!NetworkStateHelper.getInstance(context).isConnectedNetwork()) {
            getCallHandlerScope().launch(getAppExecutors().mainDispatcher) {
                ToastUtils.showToast(context, context.getString(R.string.ms_no_internet_connection))
            }
            return
        }

        getCallHandlerScope().launch {
            conversationCall ?: return@launch
            val myJidNumber = myJidNumber ?: return@launch
            val initParam = callInitParam ?: return@launch
            val csRetry = GenPacketIDHelper.getInstance()
                .getMessagePacketId(
                    "8",
                    conversationCall!!.type
                )
            val msgAccept =
                MochaCallMessage(
                    myJidNumber,
                    conversationCall!!.conversationKey,
                    TimerHelper.getCurrentTime(),
                    csRetry,
                    conversationCall!!.conversationKey
                )
            msgAccept.caller = initParam.numberCaller
            msgAccept.callee = initParam.numberCallee
            msgAccept.callError = ReengCallPacket.CallError.connected
            msgAccept.callData = msgAccept.callData
            msgAccept.settingXML = msgAccept.settingXML
            msgAccept.callSession = initParam.callSession

            val packetAccept =
                callMessageMapping.mapCallMessageToPacket(
                    msgAccept,
                    conversationCall!!,
                    false,
                    initParam.isVideoCall,
                    isOnlyAudio
                )
            try {
                Timber.d(packetAccept.toXML())
                // Nothing happens when the send returns false. Only an XMPPException reports
                // failure to listeners, on the main dispatcher.
                if (xmppManager.sendPacketWithoutTryCatch(packetAccept)) {
                    isSendAnswerCallSuccess = true
                    // Media starts here only if WebRTC init already succeeded. Otherwise connect
                    // state 199 is reported instead.
                    if (isInitWebRTCSuccess) {
                        getCallHandlerScope().launch(getAppExecutors().dispatcher) {
                            startWebRtcCall(this@CallHandler)
                        }
                    } else {
                        callConnectStateChange(199)
                    }
                    listCallStateListener?.forEach {
                        it.acceptCallSuccess(isOnlyAudio)
                    }
                }
            } catch (e: XMPPException) {
                Timber.e(e)
                getCallHandlerScope().launch(getAppExecutors().mainDispatcher) {
                    notifyCallFailed(this@CallHandler)
                }
            }
        }
    }

}
