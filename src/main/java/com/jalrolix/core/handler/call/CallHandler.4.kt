package com.jalrolix.core.handler.call

import android.content.Context
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.stringee.StringeeStream
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallPacket
import org.vtm.VideoSink
import org.vtm.VideoTrack
import timber.log.Timber

class CallHandler(private val context: Context) : CallRTCHelper.CallRTCListener {
    private var isCalleeBusy = false
    private var listPackIdReceiveSession: MutableList<String>? = null
    private var callRTCHelper: CallRTCHelper? = null
    var callInitParam: CallInitParam? = null
    private var currentCallState: Int = 0
    private var conversationCall: Conversation? = null
    private var isCaller = false
    private var timeStartCurrentCall: Long = 0
    private var countTimeDisconnect: Int = 0
    private var isRecentRestartICE: Boolean = false
    private var timeStampDisconnect: Long = 0
    private var localStream: StringeeStream? = null
    private var remoteStream: StringeeStream? = null

    var timeDurationCall: Long = 0
    lateinit var audioCallHandler: AudioHandler
    private var isFakeCall: Boolean = false
    var listCallStateListener: MutableList<CallStateListener>? = null
    private fun handleCallOutStatus(packet: ReengCallOutPacket, senderNumber: String?) {
        // Busy-here ends with the busy flag set, while not-found and no-answer end without it.
        // Statuses not listed are ignored.
        when (packet.callStatus) {
            ReengCallOutPacket.CallStatus.callOut -> {
                // The outgoing call starts only once callInitParam is set; otherwise the status is
                // dropped.
                callInitParam?.let {
                    callRTCHelper?.startCall(it, true)
                }
            }

            ReengCallOutPacket.CallStatus.trying -> Timber.d("callOut trying")
            ReengCallOutPacket.CallStatus.ringing,
            ReengCallOutPacket.CallStatus.local_ringing -> handleRinging()

            ReengCallOutPacket.CallStatus.response -> handleAcceptCall(true)

            ReengCallOutPacket.CallStatus.busyhere -> handleEndCall(true)

            ReengCallOutPacket.CallStatus.notFound,
            ReengCallOutPacket.CallStatus.notAnswer -> handleEndCall(false)

            ReengCallOutPacket.CallStatus.timeout -> {
                handleTimeoutEventReceive(
                    senderNumber,
                    packet.timeSend,
                    false,
                    true
                )
            }

            else -> Unit
        }
    }

    /**
     * A null packet id counts as a duplicate, so callers drop it. The first id seeds the list and
     * is never reported as a duplicate.
     */
    private fun checkDuplicateCallMessage(packetId: String?): Boolean {
        packetId?.let {
            if (listPackIdReceiveSession == null) {
                listPackIdReceiveSession = mutableListOf<String>()
                listPackIdReceiveSession?.add(packetId)
                return false
            }
            return listPackIdReceiveSession?.contains(packetId) ?: false
        }
        return true
    }

    private fun handleTimeoutEventReceive(
        packet: ReengCallPacket,
        senderNumber: String?,
        typeEnd: Int = 0,
        isCallOut: Boolean = false
    ) {
        // A timeout is recorded as type 502, the same type that triggers the missed-call
        // notification below.
        conversationCall?.let { conv ->
            insertMessageCall(
                502,
                conv,
                senderNumber,
                packet.timeSend,
                packet.isVideoCall,
                typeEnd,
                isCallOut
            )
        }
        // The record is written before resetCall runs, while conversationCall is still set.
        callHandlerScope.launch(Dispatchers.Main) {
            checkEndCallShowNotification(true, packet.isVideoCall)
            resetCall()
        }
    }

    private fun handleTimeoutEventReceive(
        senderNumber: String?,
        timeSend: Long,
        isVideoCall: Boolean,
        isCallOut: Boolean
    ) {
        conversationCall?.let { conv ->
            insertMessageCall(
                502,
                conv,
                senderNumber,
                timeSend,
                isVideoCall,
                conv.type,
                isCallOut
            )
        }
        callHandlerScope.launch(Dispatchers.Main) {
            checkEndCallShowNotification(true, isVideoCall)
            resetCall()
        }
    }

    private fun handleRinging() {
        currentCallState = 180
        startMediaRinging()
        notifyCallStateChange()
    }

    fun handleEndCall(isCalleeBusy: Boolean) {
        callHandlerScope.launch(Dispatchers.Main) {
            // With no active call, listeners still get endCall so the screen can close, but no end
            // message is sent and no record is written.
            if (!isExistCall()) {
                listCallStateListener?.forEach {
                    it.endCall(isCalleeBusy)
                }
                return@launch
            }

            if (isFakeCall()) {
                handleEndFakeCall()
                listCallStateListener?.forEach {
                    it.endCall(isCalleeBusy)
                }
                return@launch
            }


            // Caller: 503 if the call was connected (duration above zero), 501 if not. Callee: 503
            // if connected, 505 if not.
            var typeEnd = 503
            if (isCaller()) { // nguoi goi
                if (timeDurationCall > 0) {
                    callInitParam?.let {
                        if (it.isCallOut) sendMessageEndCallOut() else sendMessageEndCall(false)
                    } ?: kotlin.run {
                        sendMessageEndCall(false)
                    }
                    typeEnd = 503
                } else {
                    callInitParam?.let {
                        if (it.isCallOut) sendMessageEndCallOut() else sendMessageEndCall(
                            isCalleeBusy
                        )
                    } ?: kotlin.run {
                        sendMessageEndCall(isCalleeBusy)
                    }
                    typeEnd = 501

                }
            } else { // nguoi nghe
                if (timeDurationCall > 0) {
                    sendMessageEndCall(false)
                    typeEnd = 503
                } else {
                    sendMessageEndCall(isCalleeBusy)
                    typeEnd = 505
                }
            }
            // Media and timers stop first. The call record then reads callInitParam and
            // timeStartCurrentCall, and resetCall runs last.
            endCall()
            getConversationCall()?.let { conv ->
                callInitParam?.let {
                    insertMessageCall(
                        typeEnd,
                        conv,
                        it.numberCaller ?: "",
                        timeStartCurrentCall,
                        it.isVideoCall,
                        conv.type,
                        it.isCallOut
                    )
                }
            }
            resetCall()
        }
    }

    override fun bandwidthReport(bwUp: Long, bwDown: Long, timeStamp: Long) {
        listCallStateListener?.forEach {
            it.bandwidthReport(bwUp, bwDown)
        }
        // A zero upload bandwidth report counts as a disconnect tick. Any non-zero report clears
        // the counter, the restart flag and the disconnect timestamp.
        when (bwUp) {
            0L -> {
                countTimeDisconnect++
                if (TimerHelper.getCurrentTime() - timeStampDisconnect > callInitParam!!.timedis2recon) {
                    if (NetworkStateHelper.getInstance(context).isConnectedNetwork) {
                        startMediaTryReconnect()

                        listCallStateListener?.forEach {
                            it.qualityChange(1)
                        }
                    }
                }
                timeStampDisconnect = timeStamp
            }

            else -> {
                isRecentRestartICE = false
                countTimeDisconnect = 0
                timeStampDisconnect = 0
            }
        }

        // neu bw = 0 qua lau --> end
        val nexCallConfig: CallInitParam? = callInitParam
        nexCallConfig?.let { config ->
            if (config.zeroBwEndCall > 0 && countTimeDisconnect * 2 * 1000 >= config.zeroBwEndCall) {
                handleEndCall(false)
            }

            // restart ICE
            if (!isRecentRestartICE && config.isEnableRestartICE && config.timeRestartBw >= 0) {
                callRTCHelper?.apply {
                    restartReason = ReengCallPacket.RestartReason.BW_0
                    forceRestartICE()
                }
                isRecentRestartICE = true
                return
            }
        }
    }

    private var sendCallDataQueue: LinkedList<CallData>? = null
    override fun sendCallOutData(callData: CallData) {
        // While the queue is null, call-out data is neither sent nor queued.
        sendCallDataQueue?.let {
            // The authentication check and the enqueue happen under the queue's lock.
            synchronized(it) {
                // check xmpp truoc khi them vao queue
                if (getXmppManager().isAuthenticated) {
                    sendMessageCallOutData(callData)
                } else {
                    it.add(callData)
                }
            }
        }

    }

    private fun sendMessageCallOutData(callData: CallData?) {
        callInitParam?.let { callConfig ->
            callData?.let {
                sendCallOutMessage(
                    if ("sdp" == it.type) ReengCallOutPacket.CallOutType.data_sdp else ReengCallOutPacket.CallOutType.data_canditate,
                    null,
                    conversationCall,
                    it.data,
                    callConfig.currentIceServers
                )
            }
        }
    }


    private fun endCall(isCalleeBusy: Boolean = false) {
        audioCallHandler.endCall()
        stopTimeCall()
        stopTimerTimeOut()
        startRingEndCall()
        audioCallHandler.stopRingTone()
        notifyEndCall()
        callRTCHelper?.stopCall()
        // The listener registered for this call is removed, so later phone-number change events no
        // longer reach this handler.
        getConversationHandler().removeConversationChangePhoneNumberEvent(this)
        localStream = null
        remoteStream = null
        conversationCall?.let { conv ->
            CallNotificationManager.getInstance(context).cancel(conv)
            SDKNotificationListenerManager.cancel(conv)
        }
    }

    fun pauseOrContinueVideoView(
        stringeeStream: StringeeStream?,
        videoView: VideoSink?,
        isOff: Boolean
    ) {
        Timber.d("DEVLOG pauseOrContinueVideoView $isOff")
        stringeeStream?.let {
            var videoTrack: VideoTrack? = null
            // The first video track of the media stream is used if there is one, otherwise the
            // stream's own videoTrack. If neither exists, nothing happens.
            videoTrack = if (it.mediaStream != null && it.mediaStream.videoTracks.size > 0) {
                it.mediaStream.videoTracks[0]
            } else if (it.videoTrack != null) {
                it.videoTrack
            } else {
                null
            }
            videoView?.let { videoView1 ->
                videoTrack?.let { videoTrack1 ->
                    if (isOff) {
                        videoTrack1.removeSink(videoView1)
                    } else {
                        videoTrack1.addSink(videoView1)
                    }
                }
            }
        }
    }

    private fun endCallEvent(isCalleeBusy: Boolean) {
        callHandlerScope.launch(Dispatchers.Main) {
            Timber.d("endCallEvent: isExistCall = ${isExistCall()}")
            if (isExistCall()) {
                // A busy callee records 500 and plays the busy tone. An unanswered call records
                // 505 for the caller and 502 for the callee. A connected call records 503.
                var typeEnd = 502
                if (isCalleeBusy) {
                    this@CallHandler.isCalleeBusy = true
                    typeEnd = 500
                    startRingBusyCall()
                } else {
                    if (isCaller()) {// nguoi goi
                        typeEnd =
                            if (timeDurationCall <= 0) 505
                            else 503
                    } else { // nguoi nhan
                        typeEnd =
                            if (timeDurationCall <= 0) 502
                            else 503
                    }
                }

                // Only 502 (the callee missed the call) asks for a missed-call notification.
                checkEndCallShowNotification((typeEnd == 502), callInitParam!!.isVideoCall)
                getConversationCall()?.let { conv ->
                    callInitParam?.let {
                        insertMessageCall(
                            typeEnd,
                            conv,
                            it.numberCaller ?: "",
                            timeStartCurrentCall,
                            it.isVideoCall
                        )
                    }
                }
                resetCall()
            } else {
                Logger.d("receive endcall event but not have exist call")
            }
        }
    }

    internal fun checkEndCallShowNotification(
        shouldShowMissCallNotification: Boolean,
        isVideoCall: Boolean = false
    ) {
        conversationCall?.let {
            // The missed-call notification is skipped while the chat screen for this conversation
            // is showing.
            if (!getConversationHandler().isShowingChatScreenConversation(it.conversationKey) && shouldShowMissCallNotification) {
                CallNotificationManager.getInstance(context).showMissCallNotification(
                    it,
                    isVideoCall
                )
                endCall(true)
            } else {
                endCall(false)
            }
        } ?: run {
            endCall(shouldShowMissCallNotification)
        }

    }

    private fun notifyEndCall() {
        callHandlerScope.launch(Dispatchers.Main) {
            listCallStateListener!!.forEach {
                it.endCall(false)
            }
        }
    }
}
