package com.jalrolix.core.handler.call

import android.content.Context
import android.text.TextUtils
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.stringee.StringeeCallListener.StringeeConnectionState
import com.jalrolix.stringee.StringeeIceServer
import com.jalrolix.stringee.StringeeStream
import java.util.LinkedList
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallOutPacket.CallOutType
import org.jivesoftware.smack.packet.ReengCallOutPacket.CallStatus
import org.jivesoftware.smack.packet.ReengCallPacket
import org.jivesoftware.smack.packet.ReengCallPacket.CallError
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber

class CallHandler(
        val context: Context
) : CallRTCHelper.CallRTCListener {

    private var isInitWebRTCSuccess = false
    private var isSendAnswerCallSuccess = false
    private var isAcceptCall = false
    private var isPartnerEnableVideoCall = false
    private var isHasErrorCamera = false
    var isEnableVideoCall = false

    private var timeStampDisconnect: Long = 0

    internal var timeCallConnected: Long = 0
        private set
    var currentCallState: Int = 0
        private set
    var callRTCHelper: CallRTCHelper? = null
        private set
    var conversationCall: Conversation? = null
        private set
    internal var callInitParam: CallInitParam? = null

    private var localStream: StringeeStream? = null
    private var remoteStream: StringeeStream? = null
    private var streamAddedListener: StreamAddedListener? = null

    private var sendCallDataQueue: LinkedList<CallData>? = null

    private var isFrontCamera = false
    internal var callTypeRequest = 0
    internal var audioCallHandler: AudioHandler? = null
    internal var listCallStateListener: MutableList<CallStateListener>? = null
    var isEnableAudio = false
    var isCaller = false
        private set

    /**
     * Starts an outgoing call-out only when both the conversation and the init params are set. If
     * either is missing the call is ended, so the UI is never left waiting on an invite that was
     * not sent.
     */
    private fun sendMessageStartCallOut() {
        conversationCall?.let {
            if (callInitParam != null) {
                sendCallOutMessage(CallOutType.invite, null, it, null, null)
                // After the invite is handed off, the state moves to 100 and listeners are
                // notified.
                notifyOnConnectStateChange(100)
                return
            }
        }
        handleEndCall(false)
    }

    override fun sendCallData(callData: CallData, isRestartICE: Boolean) {
        // This throws if the queue was never created. Sending and queuing share one lock, so data
        // that arrives while the XMPP session is unauthenticated is kept in order instead of being
        // lost.
        synchronized(sendCallDataQueue!!) {
            if (xmppManager.isAuthenticated) {
                sendCallMessage(callData, isRestartICE)
            } else {
                sendCallDataQueue!!.add(callData)
            }
        }
    }

    override fun sendCallOutData(data: String, isCandidate: Boolean) {
        isExistCall()
    }

    override fun sendMessageStateICE(connectionState: StringeeConnectionState?) {
        // ICE state is reported only for call type 1 with restart-ICE enabled. CONNECTED is
        // filtered out here, so the speaker block below runs only for RESTARTICE_CONNECTED.
        if (callInitParam != null && callInitParam!!.callType == 1 && callInitParam!!.isEnableRestartICE) {
            if (connectionState !== StringeeConnectionState.CONNECTED) {
                var callError: CallError? = null
                var callOutStatus: CallStatus? = null
                if (connectionState === StringeeConnectionState.CHECKING) {
                    callError = CallError.connecting
                    callOutStatus = CallStatus.connecting
                } else if (connectionState === StringeeConnectionState.FAILED) {
                    callError = CallError.failed
                    callOutStatus = CallStatus.failed
                } else if (connectionState === StringeeConnectionState.DISCONNECTED) {
                    callError = CallError.disconnect
                    callOutStatus = CallStatus.disconnect
                } else if (connectionState === StringeeConnectionState.CLOSED) {
                    callError = CallError.close
                    callOutStatus = CallStatus.close
                } else if (connectionState === StringeeConnectionState.RESTARTICE_ONFAIL) {
                    callError = CallError.restartICE
                    callOutStatus = CallStatus.restartICE
                } else if (connectionState === StringeeConnectionState.RESTARTICE_CONNECTED) {
                    callError = CallError.restartSuccess
                    callOutStatus = CallStatus.restartSuccess
                }

                if (connectionState === StringeeConnectionState.RESTARTICE_CONNECTED || connectionState === StringeeConnectionState.CONNECTED) {
                    // After an ICE restart reconnects, the current speaker routing is applied
                    // again.
                    if (audioCallHandler != null) {
                        Timber.i("-------------audioManager setSpeakerphoneOn " + audioCallHandler!!.isSpeaker)
                        audioCallHandler!!.setSpeakerOn()
                    }
                }
            }
        }
    }

    override fun notifyOnConnectStateChange(status: Int) {
        Timber.e("call connect state change = $status")
        callConnectStateChange(status)
    }

    /**
     * Synchronized so that concurrent callbacks from the RTC helper and the coroutine dispatcher
     * do not interleave updates to state and timers.
     */
    @Synchronized
    fun callConnectStateChange(status: Int) {
        currentCallState = status

        if (status == 200) {
            stopMediaPlayer()
            // A return to 200 after a drop must not reset the call duration, so the connect time,
            // the notification and the call timer are set up only once.
            if (timeCallConnected == 0L) {
                timeCallConnected = TimerHelper.getCurrentTime()
                conversationCall?.let {
                    SDKNotificationListenerManager.notifyCall(it, currentCallState, callTypeRequest)
                }
                startTimeCall()
            }
            // Clearing the disconnect timestamp marks that the call is no longer in a
            // zero-bandwidth window.
            timeStampDisconnect = 0
        } else if (isExistCall()) {
            val zeroBwEndCall = callInitParam?.zeroBwEndCall ?: 0L
            // This only applies when zeroBwEndCall is positive and the state is 203. Before the
            // call has ever connected, no end timer is scheduled.
            if (zeroBwEndCall > 0 && currentCallState == 203) {
                if (timeCallConnected > 0) {
                    // schedule ending the call if bandwidth stays at zero
                    callInitParam?.let {
                        // The delay is in milliseconds. For example, zeroBwEndCall = 15000 posts
                        // message 96 fifteen seconds from now.
                        handleTimerCall.sendEmptyMessageDelayed(96, it.zeroBwEndCall)
                    }

                    // Listeners get quality 0 only when the device itself has no network, not when
                    // the partner side stalls.
                    if (!NetworkStateHelper.getInstance(context).isConnectedNetwork) {
                        listCallStateListener?.forEach {
                            it.qualityChange(0)
                        }
                    }
                    timeStampDisconnect = TimerHelper.getCurrentTime()
                }
            }
        }

        notifyCallStateChange()
    }

    override fun addLocalStream(stream: StringeeStream) {
        localStream = stream
        notifyLocalStreamAdded()
    }

    override fun addRemoteStream(stream: StringeeStream?) {
        remoteStream = stream
        notifyRemoteStreamAdded()
    }

    override fun switchCameraDone(isFrontCamera: Boolean) {
        // This logs the previous camera value, because the field is assigned on the next line.
        Timber.i("switch camera done isFrontCamera = " + this.isFrontCamera)
        this.isFrontCamera = isFrontCamera
        listCallStateListener?.forEach {
            it.switchCameraSuccess()
        }
    }

    override fun cameraStateChange(state: Int) {
        // State 2 marks a camera failure. Once the call has reached 198 or higher, the partner is
        // told that video is off before the error is recorded.
        if (state == 2) {
            if (isAllowVideoCall() && currentCallState >= 198) {
                sendMessageEnableVideo(false)
            }
            isHasErrorCamera = true
            listCallStateListener?.forEach {
                it.cameraClose()
            }
        }
    }

    override fun notFoundFrontCamera() {
        isFrontCamera = false
        listCallStateListener?.forEach {
            it.switchCameraSuccess()
        }
    }

    override fun initWebRTCSuccess() {
        isInitWebRTCSuccess = true
        // The caller applies media settings and flushes queued call data only after the callee has
        // accepted. Until then, init success only sets the flag.
        if (isCaller) {
            if (isAcceptCall) {
                callRTCHelper?.changeVideoEnable(isEnableVideoCall)
                callRTCHelper?.setEnableAudio(isEnableAudio)
                callInitParam?.let { itParams ->
                    if (isPartnerEnableVideoCall) {
                        notifyPartEnableVideo(true)
                    }
                    callRTCHelper?.putAllCallDataFromQueue()
                    // Call-out calls jump straight to 200. App-to-app calls go to 198 and wait for
                    // the media connection.
                    if (itParams.isCallOut) {
                        callConnectStateChange(200)
                    } else {
                        callConnectStateChange(198)
                    }

                    conversationCall?.let {
                        SDKNotificationListenerManager.notifyCall(it, currentCallState, callTypeRequest)
                    }
                }
            }
        } else {
            // The callee continues only after its answer was sent. The work runs on the dispatcher
            // so state callbacks leave the RTC callback thread.
            if (isSendAnswerCallSuccess) {
                callHandlerScope.launch(appExecutors.dispatcher) {
                    if (callInitParam?.isCallOut == true) {
                        callConnectStateChange(200)
                    } else {
                        callConnectStateChange(198)
                        callRTCHelper?.setEnableAudio(isEnableAudio)
                        callRTCHelper?.changeVideoEnable(isEnableVideoCall)
                        // Queued data is flushed after audio and video flags are set, so the RTC
                        // helper uses the final media settings.
                        callRTCHelper?.putAllCallDataFromQueue()

                        callConnectStateChange(198)
                        conversationCall?.let {
                            SDKNotificationListenerManager.notifyCall(it, currentCallState, callTypeRequest)
                        }
                    }
                }
            }
        }
    }

    private fun notifyCallStateChange() {
        // This throws if no listener list has been assigned.
        listCallStateListener!!.forEach {
            it.notifyOnConnectStateChange(currentCallState)
        }
    }

    fun notifyCallInitCompleted() {
        listCallStateListener!!.forEach {
            it.initCompleted()
        }
    }

    private fun notifyLocalStreamAdded() {
        streamAddedListener?.run {
            this.let {
                it.addLocalStream(localStream)
            }
        }
    }

    private fun notifyRemoteStreamAdded() {
        streamAddedListener?.run {
            this.let {
                it.addRemoteStream(remoteStream)
            }
        }
    }

    private fun sendCallMessage(callData: CallData, isRestartCall: Boolean) {
        if (callInitParam != null) {
            // Only a type 1 restart carries the current ICE servers and the setting XML. Other
            // data is sent without them.
            if (isRestartCall && callInitParam!!.callType == 1) {
                sendCallMessage(null, conversationCall, callData, false, callInitParam!!.currentIceServers, settingXML)
            } else {
                sendCallMessage(null, conversationCall, callData)
            }
        }

    }

    fun sendMessageEnableVideo(enable: Boolean) {
        val callError = if (enable) CallError.videoEnable else CallError.videoDisable
        sendCallMessage(callError, conversationCall, null)
    }


    private fun sendCallMessage(callError: CallError?, conversation: Conversation?, callData: CallData?) {
        sendCallMessage(callError, conversation, callData, false, null, null)
    }

    private fun sendCallMessage(callError: CallError, conversation: Conversation?, callData: CallData?, isRestartICE: Boolean) {
        sendCallMessage(callError, conversation, callData, isRestartICE, null, null)
    }

    private fun sendBusyCallMessage(conversation: Conversation?, receivePacket: ReengCallPacket) {
        // A busy reply is skipped when the conversation or our own JID is unknown.
        if (conversation == null || myJidNumber == null) return
        val packetId = GenPacketIDHelper.getInstance().getMessagePacketId("8", conversation.type)
        val mCallMessage = MochaCallMessage(myJidNumber!!, conversation.getConversationKey(), TimerHelper.getCurrentTime(), packetId, conversation.getConversationKey())
        // Caller, callee and session come from the received packet so the partner can match the
        // busy reply to its own call.
        mCallMessage.caller = receivePacket.caller
        mCallMessage.callee = receivePacket.callee
        mCallMessage.callError = CallError.busyCall
        mCallMessage.callData = null
        mCallMessage.callSession = receivePacket.callSession

        val newPacket = callMessageMapping.mapCallMessageToPacket(mCallMessage, conversation, false, receivePacket.isVideoCall, false)
        try {
            Timber.d(newPacket.toXML().toString())
            xmppManager.sendPacketNoWaitResponse(newPacket)
        } catch (e: XMPPException) {
            e.printStackTrace()
        }

    }

    private fun sendCallMessage(callError: CallError?, conversation: Conversation?, callData: CallData?, restartICE: Boolean,
                                list: LinkedList<StringeeIceServer>?, settingXML: String?) {
        // The message is sent asynchronously, so this returns before the packet goes out.
        callHandlerScope.launch {
            sendCallMessageAsync(conversation,
                this@CallHandler,
                callError, list, restartICE, callData, settingXML)
        }
    }


    private fun sendCallOutMessage(type: CallOutType, status: CallStatus?, conversation: Conversation?, data: String?,
                                   list: LinkedList<StringeeIceServer>?) {
        callInitParam?.let {
            // This throws if the caller or callee number is missing from the init params.
            sendCallOutMessage(it.numberCaller!!, it.numberCallee!!, type, status, conversation, data, list)
        }
    }

    private fun sendCallOutMessage(callerNumber: String, calleeNumber: String, type: CallOutType, status: CallStatus?,
                                   conversation: Conversation?, data: String?, listIces: LinkedList<StringeeIceServer>?) {

        // Without a conversation nothing is sent and no packet id is used.
        if (conversation == null) return
        callInitParam?.let {
            val packetId = GenPacketIDHelper.getInstance().getMessagePacketId("8", conversation.type)
            val mCallMessage = MochaCallMessage(callerNumber, calleeNumber, TimerHelper.getCurrentTime(), packetId, calleeNumber)
            mCallMessage.caller = it.numberCaller
            mCallMessage.callee = it.numberCallee
            mCallMessage.callOutType = type
            mCallMessage.callOutStatus = status
            mCallMessage.callOutData = data
            mCallMessage.stringeeIceServers = listIces
            mCallMessage.callSession = it.callSession
            // Routing via FS is enabled only when fcallviafs is exactly 1.
            mCallMessage.isEnableCallViaFs = it.fcallviafs == 1L
            mCallMessage.isCallIn = !isCaller

            var newPacket: ReengMessagePacket? = callMessageMapping.mapCallOutMessageToPacket(mCallMessage, conversation)
            if (newPacket != null) {
                // The destination operator comes from the conversation's phone number. If that has
                // none, the contact cached in memory for the conversation key is used.
                newPacket.toOpr = if (conversation.phoneNumber?.getOperator() == null) {
                    val phoneNumber = contactHandler.findPhoneNumberInMem(conversation.getConversationKey())
                    phoneNumber?.getOperator()
                } else {
                    conversation.phoneNumber?.getOperator()
                }
                newPacket.fromOpr = configHandler.getOperator()
            }
            Timber.d(newPacket?.toString())
            // This throws if the mapping produced no packet.
            xmppManager.sendPacketNoWaitResponse(newPacket!!)
        }

    }

    /**
     * get info restartICE, timeout ICE, restartICEDelay....
     *
     * @return setting XML
     */
    private val settingXML: String?
        get() {
            // Settings are built only for type 1 calls that are not call-out; otherwise this
            // returns null. Example output: <setting restartICE="1" iceTimeout="5000" ...
            // delayRestartOnFailed="2000" />. Values are written as is, without escaping.
            if (callInitParam != null && callInitParam?.callType == 1 && !callInitParam!!.isCallOut) {
                val builder = StringBuilder()
                builder.append("<setting")
                builder.append(" restartICE=")
                builder.append("\"")
                builder.append(if (callInitParam!!.isEnableRestartICE) "1" else "0")
                builder.append("\"")
                builder.append(" iceTimeout=")
                builder.append("\"")
                builder.append(callInitParam!!.iceTimeout)
                builder.append("\"")
                builder.append(" restartICEDelay=")
                builder.append("\"")
                builder.append(callInitParam!!.restartICEDelay)
                builder.append("\"")
                builder.append(" restartICEPeriod=")
                builder.append("\"")
                builder.append(callInitParam!!.restartICEPeriod)
                builder.append("\"")
                builder.append(" restartICELoop=")
                builder.append("\"")
                builder.append(callInitParam!!.restartICELoop)
                builder.append("\"")
                builder.append(" zeroBwEndCall=")
                builder.append("\"")
                builder.append(callInitParam!!.zeroBwEndCall)
                builder.append("\"")
                builder.append(" network2failedTime=")
                builder.append("\"")
                builder.append(callInitParam!!.network2failedTime)
                builder.append("\"")
                builder.append(" timedis2recon=")
                builder.append("\"")
                builder.append(callInitParam!!.timedis2recon)
                builder.append("\"")
                builder.append(" timeRestartBw=")
                builder.append("\"")
                builder.append(callInitParam!!.timeRestartBw)
                builder.append("\"")
                builder.append(" delayRestartOnFailed=")
                builder.append("\"")
                builder.append(callInitParam!!.delayRestartOnFailed)
                builder.append("\"")

                // The optional policy attributes are left out when null or empty.
                if (!TextUtils.isEmpty(callInitParam!!.bundlePolicy)) {
                    builder.append(" bundlePolicy=")
                    builder.append("\"")
                    builder.append(callInitParam!!.bundlePolicy)
                    builder.append("\"")
                }

                if (!TextUtils.isEmpty(callInitParam!!.rtcpMuxPolicy)) {
                    builder.append(" rtcpMuxPolicy=")
                    builder.append("\"")
                    builder.append(callInitParam!!.rtcpMuxPolicy)
                    builder.append("\"")
                }

                if (!TextUtils.isEmpty(callInitParam!!.iceTransportsType)) {
                    builder.append(" iceTransportsType=")
                    builder.append("\"")
                    builder.append(callInitParam!!.iceTransportsType)
                    builder.append("\"")
                }
                builder.append(" />")

                return builder.toString()
            }
            return null
        }


    private fun handleCallOutData(packet: ReengCallOutPacket): Unit? {
        synchronized(this) {
            // Any type other than data_sdp is treated as an ICE candidate.
            val dataType = if (packet.callOutType == CallOutType.data_sdp) "sdp" else "candidate"
            // This returns null and drops the data when no RTC helper exists yet.
            return callRTCHelper?.let {
                it.addCallData(CallData(dataType, packet.callOutData), true)
            }
        }
    }
}
