/*
 * Runs one WebRTC call on top of StringeeCall and passes its events and signaling data to a single
 * CallRTCListener. Signaling flows both ways as CallData. Incoming "sdp", "set-sdp" and
 * "candidate" entries are applied to the call, or queued until the call exists. Outgoing SDP and
 * ICE candidates are serialized to JSON and sent through the listener. ICE connection states drive
 * the call-state codes, the restart-ICE timers and the network-change subscription. Audio
 * statistics are turned into per-interval bandwidth figures. stopCall resets the restart and
 * call-out state and disposes the subscriptions.
 */
package com.jalrolix.core.handler.call

import android.content.Context
import com.google.gson.JsonObject
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.stringee.AudioStatsListener
import com.jalrolix.stringee.SignalingStatisticElement
import com.jalrolix.stringee.StringeeCall
import com.jalrolix.stringee.StringeeCallListener
import com.jalrolix.stringee.StringeeCallListener.StringeeConnectionState
import com.jalrolix.stringee.StringeeIceCandidate
import com.jalrolix.stringee.StringeeIceServer
import com.jalrolix.stringee.StringeeSessionDescription
import com.jalrolix.stringee.StringeeStream
import com.jalrolix.stringee.StringeeStream.StringeeAudioStats
import com.jalrolix.stringee.StringeeUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayDeque
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.model.IceServer
import org.jivesoftware.smack.packet.ReengCallPacket.RestartReason
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.vtm.CameraVideoCapturer
import org.vtm.IceCandidate
import org.vtm.MediaStreamTrack
import org.vtm.VideoTrack
import timber.log.Timber

/**
 * Acts as both the StringeeCall event listener and its audio-stats listener, so every callback
 * below arrives from the call created in startCall.
 */
class CallRTCHelper(private val context: Context) : StringeeCallListener, AudioStatsListener {
    private var callInitParam: CallInitParam? = null
    var stringeeCall: StringeeCall? = null
        private set
    private var callRTCListener: CallRTCListener? = null
    private val disposable: CompositeDisposable
    /**
     * Holds incoming signaling that arrives before stringeeCall exists; putAllCallDataFromQueue
     * replays it in arrival order.
     */
    private val callDataQueue = ArrayDeque<CallData>()
    /**
     * Holds the most recent ICE state. The delayed DISCONNECTED check, restartICEOnFail and
     * onAudioStats read it to see whether the state is still bad when they run.
     */
    private var stateICEConnection: StringeeConnectionState? = null
    /**
     * Becomes true on the first CONNECTED and false only in stopCall. It decides whether a FAILED
     * state takes the never-connected restart path or the after-connection path.
     */
    private var isConnected = false
    private var timer: Timer? = null
    /**
     * Counts the periodic restart attempts of the current timer. It is reset on CONNECTED and in
     * stopCall.
     */
    private var countRestartICEOnFail = 0
    private var networkStateHelper = NetworkStateHelper.getInstance(context)
    private var lastTimeNetworkChange: Long = 0
    private var mIsRunningRestart = false
    /**
     * While non-null, a CONNECTED state is reported to the listener as RESTARTICE_CONNECTED
     * instead of CONNECTED.
     */
    var restartReason: RestartReason? = null
    /**
     * sdpCallOutData, candidateCallOuts and the two flags below are the call-out state.
     * handleCallOutData collects the local SDP and srflx candidates into them and sends one
     * combined offer.
     */
    private var sdpCallOutData: String? = null
    private var candidateCallOuts: MutableList<String>? = null
    private var candidateGeneratedDone = false
    private var candidateSrflxGenerated = false
    /**
     * These three values are the baseline of the last audio-stats sample. previousTimeStamp is
     * kept as timeStamp / 1000, and 0 means no baseline yet.
     */
    private var previousTimeStamp: Long = 0
    private var previousReceiveAudioBW: Long = 0
    private var previousReceiveVideoBW: Long = 0

    /**
     * Sets the codecs and ICE servers before init and startCall, then stores the call. The
     * positional flags come straight from callInitParam, and callType == 1 becomes the first flag.
     */
    fun startCall(callInitParam: CallInitParam, isRestart: Boolean = false) {
        this.callInitParam = callInitParam
        val call = StringeeCall(this)
        call.apply {
            setPreferedAudioCodec(callInitParam.codecAudio)
            setPreferedVideoCodec(callInitParam.codecVideo)
            setIceServers(callInitParam.currentIceServers)
            init(context)
            startCall(
                callInitParam.callType == 1,
                callInitParam.isCallOut,
                callInitParam.isVideoCall, 1, null,
                callInitParam.iceTimeout, callInitParam.bundlePolicy, callInitParam.rtcpMuxPolicy,
                callInitParam.iceTransportsType, isRestart
            )
        }
        // stringeeCall is set only after startCall returns. Any callback fired synchronously
        // during startCall still sees the previous value, which is why the callbacks use safe
        // calls on it.
        stringeeCall = call
        // Each time the network helper emits, this checks the helper's own isConnected field, not
        // the emitted value. So any emission after the call first reached CONNECTED leads to
        // restartICEOnFail, which acts only if the ICE state is FAILED.
        disposable.add(
            networkStateHelper.connectedObservable
                .subscribe { isConnected: Boolean ->
                    if (this.isConnected)
                        restartICEOnFail()
                }
        )
    }


    /**
     * Creates the call and then applies an SDP that is already known. processSDP relies on the
     * stringeeCall that the first overload has just set.
     */
    fun startCall(callInitParam: CallInitParam, data: CallData?, isRestart: Boolean = false) {
        startCall(callInitParam, isRestart)
        if (data != null) {
            try {
                // If the payload is not valid JSON or has no sdp/type, the call still starts and
                // the error is only logged.
                val jsonObject = JSONObject(data.data)
                processSDP(jsonObject)
            } catch (e: Exception) {
                Timber.e(" start call Exception : " + e.message)
            }
        }
    }

    override fun onCreateIceCandidate(iceCandidate: StringeeIceCandidate) {
        Timber.i("onCreateIceCandidate")
        if (callRTCListener != null) {
            // On a call-out, candidates are not sent one by one. handleCallOutData folds them into
            // the single offer.
            if (callInitParam!!.isCallOut) {
                val candidate = iceCandidate.sdp
                handleCallOutData(candidate, false)
            } else {
                val candidate = iceCandidate.sdp
                val items = candidate.split(" ")
                val transport = items[2]
                val type = items[7]
                // On the callee side, only UDP relay candidates are sent to the peer. Every other
                // candidate is only logged.
                if (transport == "udp" && type == "relay") {
                    try {
                        val obj = JSONObject()
                        obj.put("sdpMid", iceCandidate.sdpMid)
                        obj.put("sdpMLineIndex", iceCandidate.sdpMLineIndex)
                        obj.put("sdp", iceCandidate.sdp)
                        val data = CallData("candidate", obj.toString())
                        callRTCListener!!.sendCallData(data, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Timber.d("candidate != relay")
                }
            }
        }
    }

    /**
     * isSetSdp chooses the outgoing message type, "set-sdp" or "sdp". On a call-out, only the
     * isSetSdp == false description is kept, for the combined offer.
     */
    override fun onSetSdpSuccess(isSetSdp: Boolean, description: StringeeSessionDescription) {
        Timber.i("onSetSdpSuccess")
        stringeeCall?.addSignalingStatistics(
            SignalingStatisticElement("onSetSdpSuccess", description.description)
        )
        val currentSdp = description.description
        // The SDP is rewritten to prefer the configured audio codec before it is stored or sent.
        val sdp = StringeeUtils.preferCodec(
            currentSdp,
            callInitParam!!.codecAudio,
            true
        )
        if (callInitParam!!.isCallOut) {
            if (!isSetSdp) {
                handleCallOutData(sdp, true)
            }
        } else {
            if (callRTCListener != null) {
                val payload = JSONObject()
                try {
                    payload.put("sdp", sdp)
                    // Uses the same numbering that processSDP reads back: 0 for an offer and 2 for
                    // an answer. Any other type leaves "type" out of the payload.
                    if (description.type == StringeeSessionDescription.Type.OFFER) {
                        // offer
                        payload.put("type", 0)
                    } else if (description.type == StringeeSessionDescription.Type.ANSWER) {
                        // answer
                        payload.put("type", 2)
                    }

                    val callData = CallData(
                        if (isSetSdp) "set-sdp"
                        else "sdp", payload.toString()
                    )
                    if (callRTCListener != null) callRTCListener!!.sendCallData(callData, true)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stores the local SDP (fromSdp true) or a raw candidate line (fromSdp false). It sends the
     * offer once both an SDP and at least one srflx candidate exist.
     */
    private fun handleCallOutData(sdp: String, fromSdp: Boolean) {
        if (fromSdp) {
            sdpCallOutData = sdp
        } else {
            // Splits on any whitespace, so index 7 is the candidate type, as in
            // onCreateIceCandidate. Only "srflx" candidates are kept, and host, relay and others
            // are ignored.
            val items = sdp.split("\\s+".toRegex()).toTypedArray()
            val publicIpIndex = 7
            val publicIp = items[publicIpIndex]
            if ("host" != publicIp && "srflx" == publicIp) {
                if (candidateCallOuts == null) candidateCallOuts = ArrayList()
                candidateSrflxGenerated = true
                if (candidateCallOuts != null) candidateCallOuts!!.add(sdp)
            }
        }

        // Waits for both an SDP and an srflx candidate, in either order. It also returns after the
        // offer has been sent, so srflx candidates that arrive later are still stored but never
        // sent.
        if (!candidateSrflxGenerated || sdpCallOutData == null || candidateGeneratedDone) {
            return
        }
        candidateGeneratedDone = true
        val sb = StringBuilder()
        sb.append(sdpCallOutData)
        if (candidateCallOuts != null) {
            for (s in candidateCallOuts!!) {
                // Each stored candidate becomes an SDP attribute line, for example
                // "a=candidate:... typ srflx\r\n", appended after the stored SDP text.
                sb.append("a=").append(s).append("\r\n")
            }
        }
        val payload = JsonObject()
        payload.addProperty("sdp", sb.toString())
        // The combined call-out offer is always labelled type 0, matching the offer code used in
        // onSetSdpSuccess.
        payload.addProperty("type", 0)
        val callData = CallData("sdp", payload.toString())
        if (callRTCListener != null) callRTCListener!!.sendCallOutData(callData)
    }

    /**
     * Records the state, logs it, and reports it to the listener. Then it reacts per state:
     * CONNECTED clears the restart machinery, FAILED may start restarts, and DISCONNECTED
     * schedules a delayed recheck. callRTCListener must be set here, because it is dereferenced
     * with !!.
     */
    override fun onChangeConnectionState(state: StringeeConnectionState) {
        Timber.i("onChangeConnectionState : $state")
        stateICEConnection = state
        stringeeCall?.addSignalingStatistics(
            SignalingStatisticElement("onChangeConnectionState", "" + state)
        )
        if (restartReason != null && state === StringeeConnectionState.CONNECTED) {
            callRTCListener!!.sendMessageStateICE(StringeeConnectionState.RESTARTICE_CONNECTED)
        } else {
            callRTCListener!!.sendMessageStateICE(state)
        }
        if (state == StringeeConnectionState.CHECKING) {

        } else if (state == StringeeConnectionState.CONNECTED) {
            // Stops any periodic restart timer and clears mIsRunningRestart, so a later FAILED can
            // start a fresh restart round.
            isConnected = true
            countRestartICEOnFail = 0
            if (timer != null) {
                timer?.cancel()
                timer = null
            }
            mIsRunningRestart = false
            // A call-out with callType 1 reports code 181. Every other call reports 200.
            if (callInitParam != null && callInitParam!!.isCallOut && callInitParam!!.callType == 1) {
                notifyCallStateChange(181)
            } else notifyCallStateChange(200)
        } else if (state == StringeeConnectionState.FAILED) {
            // Restarts are tried only when restart-ICE is enabled in callInitParam and the device
            // currently has a network connection.
            notifyCallStateChange(203)
            if (callInitParam != null && callInitParam!!.isEnableRestartICE && networkStateHelper.isConnectedNetwork()) {
                Timber.i("callee state: " + callInitParam!!.callType)
                // If the call never reached CONNECTED, this starts the periodic restart timer at
                // once with reason NOT_CONNECTED.
                if (!isConnected) {
                    restartReason = RestartReason.NOT_CONNECTED
                    restartICETimerOnFailure()
                } else {
                    // This runs only if network2failedTime is positive and that much time has
                    // passed since the last stamp. Because lastTimeNetworkChange starts at 0, the
                    // first check after connecting passes whenever the current time exceeds
                    // network2failedTime.
                    if (callInitParam!!.network2failedTime > 0 && TimerHelper.getCurrentTime() - lastTimeNetworkChange > callInitParam!!.network2failedTime) {
                        restartReason = RestartReason.BEFORE_FAILED_5s
                        restartICETimerOnFailure()
                        lastTimeNetworkChange = TimerHelper.getCurrentTime()
                    }
                    // A delay of 0 or more arms a one-shot restart attempt, with reason
                    // AFTER_FAILED_5s. When it fires, restartICEOnFail still acts only if the
                    // state is FAILED at that moment.
                    if (callInitParam!!.delayRestartOnFailed >= 0) {
                        // This local Timer is separate from the timer field. CONNECTED and
                        // restartICETimerOnFailure neither replace nor cancel it, and it cancels
                        // itself after its single run.
                        val timer = Timer()
                        val timerTask: TimerTask = object : TimerTask() {
                            override fun run() {
                                restartReason = RestartReason.AFTER_FAILED_5s
                                restartICEOnFail()
                                timer.cancel()
                            }
                        }
                        timer.schedule(timerTask, callInitParam!!.delayRestartOnFailed)
                    }
                }
            }
        } else if (state == StringeeConnectionState.DISCONNECTED) {
            // After 1.5 s, code 202 is reported only if the ICE state is still DISCONNECTED or has
            // become FAILED. Recovering within that window sends nothing.
            if (networkStateHelper.isConnectedNetwork()) {
                disposable.add(
                    Observable.timer(1500, TimeUnit.MILLISECONDS)
                        .subscribe {
                            if (stateICEConnection == StringeeConnectionState.DISCONNECTED ||
                                stateICEConnection == StringeeConnectionState.FAILED
                            ) {
                                notifyCallStateChange(202)
                            }
                        })
            }
        }
    }

    private fun notifyCallStateChange(callState: Int) {
        if (callRTCListener != null) callRTCListener!!.notifyOnConnectStateChange(callState)
    }

    private fun notifyRemoteStreamAdded(stream: StringeeStream) {
        if (callRTCListener != null) callRTCListener!!.addRemoteStream(stream)
    }

    private fun notifyLocalStreamAdded(stream: StringeeStream) {
        if (callRTCListener != null) callRTCListener!!.addLocalStream(stream)
    }

    /**
     * This is the shared entry point for the network subscription and both restart timers. It
     * restarts ICE only when the network is up, a call exists and the latest state is FAILED.
     * stateICEConnection must be non-null when stringeeCall is set, because it is read with !! for
     * the statistics entry.
     */
    private fun restartICEOnFail() {
        val network = networkStateHelper.isConnectedNetwork()
        if (stringeeCall != null) {
            stringeeCall!!.addSignalingStatistics(
                SignalingStatisticElement(
                    "restartICEOnFail",
                    "restartICEOnFail: " + network + " " + stringeeCall + " " + stateICEConnection!!.name
                )
            )
        }
        Timber.i("restartICEOnFail")
        if (network && stringeeCall != null && stateICEConnection == StringeeConnectionState.FAILED) {
            forceRestartICE()
        }
    }

    /**
     * Does nothing unless callType is 1. callInitParam must be set or this throws.
     */
    fun forceRestartICE() {
        // Besides asking the call to restart ICE, it marks callInitParam as having started a
        // restart and reports RESTARTICE_ONFAIL to the listener, if one is set.
        if (callInitParam!!.callType != 1)
            return
        Timber.d("forceRestartICE")
        if (stringeeCall != null) stringeeCall!!.restartICE()
        if (callInitParam != null) callInitParam!!.setStartedRestartICE(true)
        callRTCListener?.sendMessageStateICE(StringeeConnectionState.RESTARTICE_ONFAIL)
    }

    /**
     * Starts a repeating restartICEOnFail timer using the delay, period and loop count from
     * callInitParam. mIsRunningRestart keeps a second round from starting until CONNECTED or
     * stopCall clears it.
     */
    private fun restartICETimerOnFailure() {
        Timber.d("restartICETimerOnFailure")
        if (mIsRunningRestart) return
        if (callInitParam == null || callInitParam!!.callType != 1) return
        stringeeCall!!.addSignalingStatistics(
            SignalingStatisticElement(
                "restartICETimerOnFail",
                ("-------setting:------ isEnableRestartICE: " + callInitParam!!.isEnableRestartICE + " iceTimeout: " + callInitParam!!.iceTimeout
                        + " restartICEDelay: " + callInitParam!!.restartICEDelay + " restartICEPeriod: " + callInitParam!!.restartICEPeriod
                        + " restartICELoop: " + callInitParam!!.restartICELoop + " zeroBwEndCall: " + callInitParam!!.zeroBwEndCall
                        + " network2failedTime: " + callInitParam!!.network2failedTime + " isValidRestartICE: " + callInitParam!!.isValidRestartICE)
            )
        )
        if (stringeeCall != null && callInitParam != null && callInitParam!!.callType == 1) {
            if (callInitParam != null && callInitParam!!.isValidRestartICE) {
                val timerTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        restartICEOnFail()
                        // The timer stops when the count equals restartICELoop. For example, with
                        // delay 0, period 2000 ms and loop 3, it tries at 0, 2000 and 4000 ms and
                        // then cancels. If the loop is 0 or less, the count never matches, so the
                        // timer keeps running until CONNECTED or stopCall.
                        countRestartICEOnFail++
                        if (callInitParam != null && countRestartICEOnFail == callInitParam!!.restartICELoop) {
                            mIsRunningRestart = false
                            timer?.cancel()
                            cancel()
                        }
                    }
                }
                if (timer == null) {
                    Timber.i("timer = null")
                    timer = Timer()
                } else {
                    Timber.i("timer cancel")
                    timer?.cancel()
                    // a cancelled Timer cannot schedule new tasks
                    timer = Timer()
                }
                mIsRunningRestart = true
                // This uses java.util.Timer, so restartICEDelay and restartICEPeriod are in
                // milliseconds. The tasks run on the timer's thread, not the caller's.
                timer?.scheduleAtFixedRate(
                    timerTask,
                    callInitParam!!.restartICEDelay, callInitParam!!.restartICEPeriod
                )
            }
        }
    }

    override fun onLocalStreamCreated(stream: StringeeStream) {
        Timber.e("onLocalStreamCreated")
        notifyLocalStreamAdded(stream)
        stringeeCall?.addSignalingStatistics(
            SignalingStatisticElement("onLocalStreamCreated", "")
        )
    }

    override fun onAddStream(stream: StringeeStream) {
        Timber.e("onAddStream")
        notifyRemoteStreamAdded(stream)
        stringeeCall?.addSignalingStatistics(
            SignalingStatisticElement("onAddStream", "")
        )
    }

    /**
     * Wraps each new track in its own StringeeStream and reports it as a remote stream. The track
     * is cast to VideoTrack, and nothing happens until the call has an EGL context.
     */
    override fun onNewTrack(track: MediaStreamTrack) {
        if (stringeeCall != null && stringeeCall!!.eglBaseContext != null) {
            val stream = StringeeStream(stringeeCall!!.eglBaseContext)
            stream.setVideoTrack(track as VideoTrack)
            notifyRemoteStreamAdded(stream)
            stringeeCall!!.addSignalingStatistics(SignalingStatisticElement("onAddStream", ""))
        }
    }

    fun renderStream(stream: StringeeStream?, isOnTopRender: Boolean) {
        if (stringeeCall != null) {
            try {
                stringeeCall?.renderStream(stream, isOnTopRender)
            } catch (ex: Exception) {
                Timber.e(ex.message)
            }
        }
    }

    fun removeVideoSink(stream: StringeeStream) {
        if (stringeeCall != null) stringeeCall?.removeSink(stream)
    }

    /**
     * Forwards removed local candidates to the peer as one "remove-candidate" JSON array of
     * sdpMid, sdpMLineIndex and sdp.
     */
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        Timber.i("onIceCandidatesRemoved")
        stringeeCall?.addSignalingStatistics(
            SignalingStatisticElement("onIceCandidatesRemoved", "")
        )
        // Call-outs send no removals, because their candidates went out only inside the combined
        // offer.
        if (callInitParam!!.isCallOut) {
            Timber.i("drop remove-candidate callout ")
            return
        }
        val arrayCandidates = JSONArray()
        for (candidate in candidates) {
            try {
                val obj = JSONObject()
                obj.put("sdpMid", candidate.sdpMid)
                obj.put("sdpMLineIndex", candidate.sdpMLineIndex)
                obj.put("sdp", candidate.sdp)
                arrayCandidates.put(obj)
            } catch (e: Exception) {
                Timber.e("Exception" + e)
            }
        }
        // Nothing is sent when every candidate failed to serialize or the array was empty. When
        // something is sent, callRTCListener must be set.
        if (arrayCandidates.length() > 0) {
            val data = CallData("remove-candidate", arrayCandidates.toString())
            callRTCListener!!.sendCallData(data, false)
        }
    }

    fun setCallRTCListener(callRTCListener: CallRTCListener?) {
        this.callRTCListener = callRTCListener
    }

    fun removeCallListener() {
        callRTCListener = null
    }

    /**
     * Routes incoming signaling by type, ignoring case. "sdp" and "set-sdp" become a remote
     * description and "candidate" becomes an ICE candidate. Any other type is dropped.
     */
    fun addCallData(data: CallData?, isCallout: Boolean) {
        if (data == null)
            return
        try {
            // The JSON is parsed before the queue check, so data that is not valid JSON is neither
            // applied nor queued.
            val jsonObject = JSONObject(data.data)
            if (stringeeCall != null) {
                if ("sdp".equals(data.type, ignoreCase = true) ||
                    "set-sdp".equals(data.type, ignoreCase = true)
                ) {
                    processSDP(jsonObject)
                } else if ("candidate".equals(data.type, ignoreCase = true)) {
                    processCandidate(jsonObject, isCallout)
                }
            } else {
                // Before startCall has created the call, valid data of any type is queued and
                // replayed later by putAllCallDataFromQueue.
                callDataQueue.add(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps the numeric type back: 1 becomes PRANSWER, 2 becomes ANSWER, and any other value,
     * including 0, becomes OFFER. A missing sdp or type is only logged. stringeeCall must exist,
     * because it is dereferenced with !!.
     */
    private fun processSDP(jsonObject: JSONObject) {
        try {
            val sdp = jsonObject.getString("sdp")
            val type = jsonObject.getInt("type")
            var stringeeType = StringeeSessionDescription.Type.OFFER
            if (type == 1) {
                stringeeType = StringeeSessionDescription.Type.PRANSWER
            } else if (type == 2) {
                stringeeType = StringeeSessionDescription.Type.ANSWER
            }
            val description = StringeeSessionDescription(stringeeType, sdp)
            stringeeCall!!.setRemoteDescription(description)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A missing field here throws JSONException. addCallData catches it and only logs it.
     */
    private fun processCandidate(jsonObject: JSONObject, isCallout: Boolean) {
        val sdpMid = jsonObject.getString("sdpMid")
        val sdpMLineIndex = jsonObject.getInt("sdpMLineIndex")
        val sdp = jsonObject.getString("sdp")
        val candidate = StringeeIceCandidate(sdpMid, sdpMLineIndex, sdp)
        if (stringeeCall != null) {
            stringeeCall?.addIceCandidate(candidate, isCallout)
        }
    }

    /**
     * Needs startCall to have run first, because callInitParam is read with !!. Each queued entry
     * is then applied in arrival order with the current call-out flag.
     */
    fun putAllCallDataFromQueue() {
        while (!callDataQueue.isEmpty()) {
            val callData = callDataQueue.poll()
            addCallData(callData, callInitParam!!.isCallOut)
        }
    }

    fun changeVideoEnable(isEnable: Boolean) {
        if (stringeeCall != null) stringeeCall?.enableVideo(isEnable)
    }

    fun addCallDataToQueue(callData: CallData) {
        callDataQueue.add(callData)
    }

    /**
     * Removes the listed candidates from the live call. If the payload is not a JSON array, this
     * only logs and removes nothing.
     */
    fun removeCallData(callData: CallData, isCallout: Boolean) {
        Timber.i("removeCallData: " + callData.data)
        try {
            val jsonArray = JSONArray(callData.data)
            val candidates: Array<StringeeIceCandidate?> = parseICECandidateArray(jsonArray)
            if (stringeeCall != null) stringeeCall?.removeIceCandidate(candidates, isCallout)
        } catch (e: JSONException) {
            Timber.e("Exception" + e.message)
        }
    }

    /**
     * Used when the call does not exist yet. Queued candidates that match an entry in the removal
     * list are deleted, so they are never applied.
     */
    fun removeCallDataFromQueue(callData: CallData) {
        try {
            val jsonArray = JSONArray(callData.data)
            val candidates: Array<StringeeIceCandidate?> = parseICECandidateArray(jsonArray)
            if (!callDataQueue.isEmpty()) processRemoveCandidateQueue(candidates)
        } catch (e: JSONException) {
            Timber.e("Exception" + e.message)
        }
    }

    private fun processRemoveCandidateQueue(candidates: Array<StringeeIceCandidate?>) {
        val iterator = callDataQueue.iterator()
        while (iterator.hasNext()) {
            val data = iterator.next()
            // Only candidate entries are compared. Queued SDP and other entries always stay in the
            // queue.
            if (data.isCandidate) {
                try {
                    val candidate: StringeeIceCandidate =
                        StringeeIceCandidate.parseFromCallData(JSONObject(data.getData()))
                    for (iceCandidate in candidates) {
                        // One match is enough to drop a queued candidate. The break moves on to
                        // the next queued entry.
                        if (StringeeIceCandidate.compare(candidate, iceCandidate)) {
                            iterator.remove()
                            break
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun parseICECandidateArray(array: JSONArray): Array<StringeeIceCandidate?> {
        // The array has the same length as the JSON array. An element that is not an object is
        // handed to parseFromCallData as null by optJSONObject.
        val candidates: Array<StringeeIceCandidate?> = arrayOfNulls<StringeeIceCandidate>(array.length())
        for (i in 0 until array.length()) candidates[i] =
            StringeeIceCandidate.parseFromCallData(array.optJSONObject(i))
        return candidates
    }

    fun setEnableAudio(isEnable: Boolean) {
        if (stringeeCall != null) stringeeCall!!.setMicrophoneMute(!isEnable)
    }

    fun restartCamera() {
        if (stringeeCall != null) stringeeCall?.restartCamera()
    }

    /**
     * Detaches this helper as the call's listener before stopping the call. It also clears the
     * restart state, the bandwidth baseline and the call-out candidate state.
     */
    fun stopCall() {
        isConnected = false
        if (stringeeCall != null) stringeeCall?.setListener(null)
        countRestartICEOnFail = 0
        timer?.cancel()
        timer = null
        mIsRunningRestart = false
        if (stringeeCall != null) stringeeCall?.stopCall()
        // All three baselines are zeroed, so the next audio-stats sample after a new start only
        // sets a fresh baseline.
        previousTimeStamp = 0
        previousReceiveVideoBW = previousTimeStamp
        previousReceiveAudioBW = previousReceiveVideoBW
        candidateGeneratedDone = false
        if (candidateCallOuts != null) candidateCallOuts!!.clear()
        candidateCallOuts = null
        candidateSrflxGenerated = false
        // A disposed CompositeDisposable disposes anything added later, so a helper reused after
        // stopCall gets no network or disconnect subscriptions.
        disposable.dispose()
    }

    fun switchCamera() {
        if (stringeeCall != null) {
            stringeeCall?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isDone: Boolean) {
                    if (callRTCListener != null) callRTCListener!!.switchCameraDone(isDone)
                }

                override fun onCameraSwitchError(s: String) {}
            })
        }
    }

    /**
     * Turns the cumulative byte counters into bits per unit of timeStamp / 1000 between samples.
     * For example, going from 10 000 to 30 000 audio bytes while timeStamp / 1000 goes from 5 to 7
     * gives 20 000 × 8 / 2 = 80 000.
     */
    override fun onAudioStats(statsReport: StringeeAudioStats) {
        // While DISCONNECTED or FAILED, it reports zero for both values and keeps the old
        // baseline. The first good sample afterwards therefore covers the whole gap.
        if (stateICEConnection == StringeeConnectionState.DISCONNECTED ||
            stateICEConnection == StringeeConnectionState.FAILED
        ) {
            callRTCListener?.bandwidthReport(0, 0, statsReport.timeStamp)
        } else {
            // The first sample only records the baseline and reports nothing.
            if (previousTimeStamp == 0L) {
                previousTimeStamp = statsReport.timeStamp / 1000
                previousReceiveAudioBW = statsReport.audioBytesReceived
                previousReceiveVideoBW = statsReport.videoBytesReceived
            } else {
                val timeStamp = statsReport.timeStamp
                val deltaTime = timeStamp / 1000 - previousTimeStamp
                // If two samples share the same timeStamp / 1000, or time went backwards, the
                // sample is skipped and the baseline is left unchanged, which avoids dividing by
                // zero.
                if (deltaTime <= 0) return
                val audioBweForAudioSsrc =
                    (statsReport.audioBytesReceived - previousReceiveAudioBW) * 8 / deltaTime
                val videoBweForVideoSsrc =
                    (statsReport.videoBytesReceived - previousReceiveVideoBW) * 8 / deltaTime
                previousReceiveAudioBW = statsReport.audioBytesReceived
                previousReceiveVideoBW = statsReport.videoBytesReceived
                previousTimeStamp = timeStamp / 1000
                if (callRTCListener != null) callRTCListener!!.bandwidthReport(
                    audioBweForAudioSsrc, videoBweForVideoSsrc,
                    timeStamp
                )
            }
        }
    }

    fun getStats() {}
    override fun onInitWebRTCSuccess() {
        if (callRTCListener != null)
            callRTCListener!!.initWebRTCSuccess()
    }

    override fun cameraChangeState(state: Int) {
        if (callRTCListener != null) {
            callRTCListener!!.cameraStateChange(state)
        }
    }

    override fun notFoundFrontCamera() {
        if (callRTCListener != null) {
            callRTCListener!!.notFoundFrontCamera()
        }
    }

    /**
     * The owner implements this to send signaling, receive streams, and get state codes and
     * bandwidth reports. The last three methods have empty defaults.
     */
    interface CallRTCListener {
        fun notifyOnConnectStateChange(state: Int)
        fun addLocalStream(stream: StringeeStream)
        fun addRemoteStream(stream: StringeeStream)
        fun sendMessageStateICE(state: StringeeConnectionState)
        fun sendCallData(callData: CallData, isFirst: Boolean)
        /**
         * This overload is not called here. handleCallOutData uses the single-argument form below.
         */
        fun sendCallOutData(sdpData: String, isFirst: Boolean)
        fun bandwidthReport(
            audioBitsPerSecond: Long,
            videoBitsPerSecond: Long,
            calculatedTime: Long
        )

        fun sendCallOutData(callData: CallData)
        fun switchCameraDone(isFront: Boolean)
        fun initWebRTCSuccess() {}
        fun cameraStateChange(frameWidth: Int) {}
        fun notFoundFrontCamera(){}
    }

    companion object {
        /**
         * Maps each IceServer's domain, user and credential, in that order, into a
         * StringeeIceServer. A null list gives an empty list.
         */
        @JvmStatic
        fun convertStringeeIceServers(iceServers: ArrayList<IceServer>?): LinkedList<StringeeIceServer> {
            if (iceServers == null) return LinkedList()
            val stringeeIceServers = LinkedList<StringeeIceServer>()
            for (iceServer in iceServers) {
                stringeeIceServers.add(
                    StringeeIceServer(
                        iceServer.domain,
                        iceServer.user,
                        iceServer.credential
                    )
                )
            }
            return stringeeIceServers
        }

        /**
         * Builds each IceServer from the StringeeIceServer's username, password and uri, passed in
         * that order. A null list gives an empty list.
         */
        @JvmStatic
        fun convertIceServers(stringeeIceServers: LinkedList<StringeeIceServer>?): ArrayList<IceServer> {
            val iceServers = ArrayList<IceServer>()
            if (stringeeIceServers != null) {
                for (iceServer in stringeeIceServers) {
                    iceServers.add(
                        IceServer(
                            iceServer.username,
                            iceServer.password,
                            iceServer.uri
                        )
                    )
                }
            }
            return iceServers
        }
    }

    /**
     * Creates the CompositeDisposable that holds the network subscription and the delayed
     * disconnect checks until stopCall disposes it.
     */
    init {
        disposable = CompositeDisposable()
    }
}
