/*
 * Runs one voice, video or call-out session at a time as a process-wide singleton. It turns
 * incoming XMPP call packets into state changes, sends call signalling back over XMPP, and drives
 * CallRTCHelper for media through the CallRTCListener callbacks it implements. Caller and callee
 * paths meet in shared flags (isAcceptCall, isSendAnswerCallSuccess, isInitWebRTCSuccess), so
 * whichever of WebRTC init and the accept or answer finishes last moves the call on to state 198
 * or 200. numberPartnerRequest, currentCallState and the fake and GSM flags together mark a live
 * call. Each end path writes the call message and call log before resetCall returns these to idle.
 */
package com.jalrolix.core.handler.call

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.model.LogCallModel
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.core.xmpp.XMPPState
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.service.SDKCallService
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.fake_call.FakeCallActivity
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.stringee.StringeeCallListener.StringeeConnectionState
import com.jalrolix.stringee.StringeeIceServer
import com.jalrolix.stringee.StringeeStream
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.model.IceServer
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.IQCall
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallOutPacket.CallOutType
import org.jivesoftware.smack.packet.ReengCallOutPacket.CallStatus
import org.jivesoftware.smack.packet.ReengCallPacket
import org.jivesoftware.smack.packet.ReengCallPacket.CallError
import org.jivesoftware.smack.packet.ReengMessagePacket
import org.vtm.VideoSink
import org.vtm.VideoTrack
import timber.log.Timber

/**
 * Also a (Conversation, PhoneNumber) -> Unit, so handleIncomingCall can register the instance with
 * ConversationHandler and invoke can refresh the call's conversation when its phone data changes;
 * endCall removes that registration. The constructor is private, so instances come only from
 * getInstance.
 */
class CallHandler private constructor(
    context: Context,
) : CallRTCHelper.CallRTCListener, (Conversation, PhoneNumber) -> Unit {
	/**
	 * Keeps the application context, so the singleton holds no reference to the activity or
	 * service context passed to getInstance.
	 */
	internal val context: Context = context.applicationContext
    /**
     * Logs any exception left uncaught in a callHandlerScope coroutine; with the SupervisorJob
     * below, one failing coroutine does not cancel its siblings.
     */
    private val handlerException =
        CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    internal val appExecutors: AppExecutors by lazy { AppExecutors() }

    /**
     * The default dispatcher is IO; most launches here name their own (appExecutors.dispatcher,
     * Dispatchers.Main or appExecutors.mainDispatcher). After release cancels this scope, new
     * launches on it do not run.
     */
    internal val callHandlerScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO + handlerException)
    }

    internal val reengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }

    internal val xmppManager: XMPPManager by lazy {
        XMPPManager.getInstance(context)
    }

    internal val messageHandler by lazy {
        MessageHandlerImp.getInstance(context)
    }

    internal val conversationHandler by lazy {
        ConversationHandler.getInstance(context)
    }

    internal val mochaDatabase by lazy {
        MochaSDKDB.getInstance(context)
    }

    private val configHandler by lazy {
        ConfigHandler.getInstance(context)
    }

    private val contactHandler by lazy {
        ContactHandler.getInstance(context)
    }

    /**
     * Parameters of the current call: session, numbers, type, ICE and bandwidth settings.
     * resetCall calls reset on it rather than nulling it; most send paths here return quietly when
     * it is null.
     */
    var callInitParam: CallInitParam? = null
    /**
     * Conversation with the partner of the current call: set when a call starts or arrives,
     * replaced by invoke when its phone data changes, and nulled by resetCall.
     */
    internal var conversationCall: Conversation? = null
    private var isCaller = false
    /**
     * True from initCall until resetCall.
     */
    var isInitCallCompleted = false
        private set
    /**
     * Set only after the accept packet was handed to XMPP. The callee side of initWebRTCSuccess
     * waits for it, and an XMPP reconnect resends the accept while isAnswerCall is set and this is
     * still false.
     */
    var isSendAnswerCallSuccess = false
        private set
    /**
     * Caller side: the partner's accept has arrived. initWebRTCSuccess reads it to finish setup
     * when WebRTC becomes ready after the accept.
     */
    var isAcceptCall = false
        private set
    /**
     * Callee side: the local user answered in handleAnswerCall.
     */
    var isAnswerCall = false
        private set
    /**
     * Makes isExistCall true and sends handleEndCall to handleEndFakeCall.
     */
    private var isFakeCall = false

    private var isStartedCall = false
        private set

    var isCallOutRequest = false

    /**
     * While true, isExistCall reports a call even with no call state here, so a new incoming offer
     * is answered busy and recorded as missed.
     */
    var isExistCallGSM = false
    private var isPartnerRequestingVideoCall = false
    private var isPartnerEnableVideoCall = false
    private var isOnlyAudio = false
    private var isEnableAudio = false
    private var isFrontCamera = true
    internal var isVideoRequest = false
    /**
     * True after this side asked to turn an audio call into video in setEnableVideoCall; the
     * partner's next videoEnable or videoDisable is then treated as the answer in
     * handlerRequestVideoEnable.
     */
    private var isRequestingVideoCall = false
    /**
     * Set when the partner answered busy. startRingEndCall skips the end tone while it is set, so
     * startMediaCall does not replace the busy tone; resetCall clears it.
     */
    private var isCalleeBusy = false

    /**
     * Set by pauseVideoWhenStop; resumeVideoWhenStart turns video back on only when it is set and
     * then clears it.
     */
    var disableVideoWhenStop = false
        private set
    var isShowingHeadsUp = false
    @JvmField
    var currentCallState = -1
    /**
     * Main-looper handler for WHAT_TIME_CALL, WHAT_END_CALL and WHAT_START_RECONNECT, dispatched
     * by handleTimerMessage; built on first use.
     */
    private val handleTimerCall by lazy {
        Handler(Looper.getMainLooper()) { msg -> handleTimerMessage(msg.what) }
    }

    /**
     * Consecutive bandwidth reports with zero upload. bandwidthReport counts each one as 2000 ms
     * against zeroBwEndCall, and any non-zero report sets it back to 0.
     */
    private var countTimeDisconnect = 0
    private var timeStartCurrentCall: Long = 0
    /**
     * 0 while bandwidth is fine; otherwise the time of the last zero-bandwidth report or 203
     * state. xmppConnectStateChange forces an ICE restart on reconnect only while it is above 0.
     */
    private var timeStampDisconnect: Long = 0
    /**
     * 0 until the first 200 state. The duration timer measures from it, and the 0 check keeps a
     * repeated 200 from restarting the timer or the notification.
     */
    var timeCallConnected: Long = 0
    /**
     * One java.util.Timer shared by the connect time-out and the fake-call time-out;
     * stopTimerTimeOut cancels it, which drops every task scheduled on it.
     */
    private var timer: Timer? = null
    internal val callMessageMapping by lazy { CallMessageMapping(configHandler, reengAccountHandler) }
    /**
     * Call data produced while XMPP is not authenticated. Access is synchronized on the list
     * itself; it is flushed in order on CONNECTED and emptied on DISCONNECT.
     */
    private var sendCallDataQueue: LinkedList<CallData> = LinkedList()
    var numberPartnerRequest: String? = null
    private var namePartnerRequest: String? = null
    /**
     * 1 makes isCaller() true; handleIncomingCall stores 2 through startSaveDataCall, so the
     * callee side is any other value.
     */
    var callTypeRequest = 1
    /**
     * Milliseconds since timeCallConnected, refreshed each timer tick. The end paths use > 0 to
     * tell an answered call from an unanswered one.
     */
    var timeDurationCall: Long = 0
    private var disposableNotifyTimeCall: Disposable? = null
    var audioCallHandler: AudioHandler = AudioHandler(context)
    private var isEnableSpeaker = false
    /**
     * At most one tone or fake-call audio plays at a time; startMediaCall stops and releases any
     * current player before creating a new one.
     */
    private var mediaPlayer: MediaPlayer? = null
    internal var isHeadset = false
    var isHasErrorCamera = false
        private set
    /**
     * True once the call service was started here; checkStartCallService starts it only while this
     * is false, and resetCall clears it.
     */
    private var isStartService = false
    /**
     * Packet ids already handled in the current call, used to drop repeats; created on the first
     * id and nulled by resetCall.
     */
    private var listPackIdReceiveSession: MutableList<String>? = null

    /**
     * Fake-call data stored by processFakeIncoming, sent back by sendMessageFakeCall and cleared
     * by handleEndFakeCall.
     */
    var fakeCallSession: String? = null

    internal var fakeCallName: String? = null

    internal var fakeCallAvatar: String? = null

    internal var fakeCallFrom: String? = null

    var fakeCallAudioUrl: String? = null

    var fakeCallAction: String? = null

    /**
     * Whether local video is on. initCall turns it on only for callType 1; the accept, answer and
     * video-request paths change it later.
     */
    @JvmField
    var isEnableVideoCall = false

    private var localStream: StringeeStream? = null

    private var remoteStream: StringeeStream? = null

    /**
     * Set by initWebRTCSuccess and cleared by resetCall. The accept and answer paths check it to
     * either finish setup at once or park the call in state 199.
     */
    private var isInitWebRTCSuccess = false

    var callRTCHelper: CallRTCHelper = CallRTCHelper(context)
        private set

    /**
     * Limits forced ICE restarts to one per outage: set whenever a restart is forced, and cleared
     * by the first bandwidth report with non-zero upload.
     */
    private var isRecentRestartICE = false
    private var streamAddedListener: StreamAddedListener? = null

    var inComingCallData: CallData? = null

    /**
     * addCallStateListener keeps each listener at most once; most notifications iterate over it
     * directly.
     */
    var listCallStateListener: MutableList<CallStateListener> = ArrayList()
    init {
        callRTCHelper.setCallRTCListener(this)
        // XMPP state changes go to xmppConnectStateChange, which flushes or drops queued call data
        // and may force an ICE restart.
        xmppManager.xmppStateMutableObservable.subscribe(::onXmppStateChanged)
        // Only the move to the foreground is handled, by appGotoForeground.
        AppLifeCycleManager.getInstance().registerAppLifeCycle {
           if (it){
               appGotoForeground()
           }
        }
        // Network changes are only passed on to listeners as onChangeConnectInternet.
        NetworkStateHelper.getInstance(context).connectedObservable.subscribe(::onConnectInternetChanged)
        isEnableAudio = true
        isCaller = true

        // The headset flag starts from the audio handler's current reading; initCall and
        // startMediaCall use it to keep the speaker off while a headset is in.
        isHeadset = audioCallHandler.isHeadsetNew()

    }

    /**
     * Handles a call-out packet. The delivery receipt goes out before the duplicate check, so a
     * repeated packet is still acknowledged but acted on once. Packets act only while a call
     * exists and their session equals callInitParam's: SDP and candidates go to WebRTC, status
     * updates to handleCallOutStatus, and stop_call ends the call.
     */
    fun processInComingCallOutMessage(reengCallOutPacket: ReengCallOutPacket) {
        xmppManager.sendPacketNoWaitResponse(
            messageHandler.createPacketSendDeliver(reengCallOutPacket, 0, false, false)
        )
        if (checkDuplicateCallMessage(reengCallOutPacket.packetID)) {
            Timber.d("callout packId is duplicate")
            return
        }
        // The sender jid looks like "number@domain"
        val number = reengCallOutPacket.from.split("@").toTypedArray()[0]
        val conversationCall = this.conversationCall
        // A sender other than the current partner only gets a conversation found or created; the
        // packet is still handled below.
        if (number != conversationCall?.conversationKey) {
            conversationHandler.findOrCreateConversationAndSavePhoneNumber(number, number)
            Timber.d("findOrCreateConversationByNumber: processIncomingCallMessage")
        }
        if (isExistCall()) {
            if (reengCallOutPacket.callSession == callInitParam?.callSession) {
                when (reengCallOutPacket.callOutType) {
                    ReengCallOutPacket.CallOutType.data_sdp,
                    ReengCallOutPacket.CallOutType.data_canditate -> handleCallOutData(reengCallOutPacket)
                    ReengCallOutPacket.CallOutType.receive_status -> handleCallOutStatus(reengCallOutPacket, number)
                    ReengCallOutPacket.CallOutType.stop_call -> handleEndCall(false)
                    else -> {}
                }
            }
        }
    }

    /**
     * Entry point for ordinary call packets. After the receipt, repeats and empty senders are
     * dropped and the conversation is resolved, reusing conversationCall when the sender is the
     * current partner. Dispatch order: SDP first, then candidate removal, then candidates, and
     * last the call-state errors. An XMPPException from any of this is printed and not rethrown.
     */
    fun processIncomingCallMessage(receivedPacket: ReengCallPacket) {
        try {
            xmppManager.sendPacketNoWaitResponse(
                messageHandler.createPacketSendDeliver(receivedPacket, 0, false, false)
            )
            if (checkDuplicateCallMessage(receivedPacket.packetID)) {
                Timber.d("packId is duplicate")
                return
            }
            // The sender jid looks like "number@domain"
            val number = receivedPacket.from.split("@").toTypedArray()[0]
            if (TextUtils.isEmpty(number)) {
                return
            }
            val conversationCall = this.conversationCall
            val conversation: Conversation =
                if (number == conversationCall?.conversationKey) {
                    this.conversationCall!!
                } else {
                    val found = conversationHandler.findOrCreateConversationAndSavePhoneNumber(number, number)
                    Timber.d("findOrCreateConversationByNumber: processIncomingCallMessage")
                    found
                }
            // A stranger name on the packet updates the stored contact with the sender's name and
            // avatar.
            if (!TextUtils.isEmpty(receivedPacket.strangerPosterName)) {
                contactHandler.saveOrUpdatePhoneNumber(number, receivedPacket.senderName, receivedPacket.lastAvatar)
            }
            Timber.d("packId receive: ${receivedPacket.packetID}")
            if (receivedPacket.isSdp()) {
                handleReceiveSdp(receivedPacket, conversation, number)
            } else if (receivedPacket.isRemoveCandidate()) {
                handleReceivedCallRemoveCandidate(receivedPacket)
            } else if (receivedPacket.isSetLocalSDP()) {
                handleReceivedCallCandidate(receivedPacket)
            } else if (receivedPacket.callError == null) {
                handleReceivedCallCandidate(receivedPacket)
            } else if (checkCallSession(receivedPacket.callSession)) {
                when (callMessageMapping.mapPacketToCallMessage(receivedPacket, conversation).callError!!) {
                    ReengCallPacket.CallError.ringing -> {
                        Timber.i("partner ringing")
                        handleRinging()
                    }
                    ReengCallPacket.CallError.trying -> Timber.i("call trying")
                    // busyCall goes through endCallEvent's busy path: record type 500 and the busy
                    // tone.
                    ReengCallPacket.CallError.busyCall -> {
                        Timber.i("partner busy")
                        endCallEvent(true)
                    }
                    // The partner answered; the packet's only-audio flag tells whether video was
                    // declined.
                    ReengCallPacket.CallError.connected -> {
                        Timber.i("partner accept call")
                        handleAcceptCall(receivedPacket.isOnlyAudio())
                    }
                    ReengCallPacket.CallError.reconnect -> Timber.i("call reconnect")
                    // Records a 502 entry from the packet's send time, then ends the call with the
                    // missed-call notification.
                    ReengCallPacket.CallError.timeOut -> {
                        Timber.i("call time out")
                        handleTimeoutEventReceive(number, receivedPacket.timeSend, receivedPacket.isVideoCall(), false)
                    }
                    ReengCallPacket.CallError.endCall -> {
                        Timber.i(" partner end call")
                        endCallEvent(false)
                    }
                    // The partner's video on or off; see handlerRequestVideoEnable for how a
                    // request and its answer are told apart.
                    ReengCallPacket.CallError.videoEnable -> handlerRequestVideoEnable(true)
                    ReengCallPacket.CallError.videoDisable -> handlerRequestVideoEnable(false)
                    else -> {}
                }
            }
        } catch (e: XMPPException) {
            e.printStackTrace()
        }
    }

    fun isStartedCall(): Boolean {
        return isStartedCall
    }

    fun getLocalStream(): StringeeStream? {
        return localStream
    }

    fun setLocalStream(localStream: StringeeStream?) {
        this.localStream = localStream
    }

    fun getRemoteStream(): StringeeStream? {
        return remoteStream
    }

    fun setRemoteStream(remoteStream: StringeeStream?) {
        this.remoteStream = remoteStream
    }

    fun getConversationCall(): Conversation? {
        return conversationCall
    }

    fun setConversationCall(conversationCall: Conversation?) {
        this.conversationCall = conversationCall
    }

    fun isPartnerRequestingVideoCall(): Boolean {
        return isPartnerRequestingVideoCall
    }

    fun setPartnerRequestingVideoCall(partnerRequestingVideoCall: Boolean) {
        isPartnerRequestingVideoCall = partnerRequestingVideoCall
    }

    fun isPartnerEnableVideoCall(): Boolean {
        return isPartnerEnableVideoCall
    }

    fun setPartnerEnableVideoCall(partnerEnableVideoCall: Boolean) {
        isPartnerEnableVideoCall = partnerEnableVideoCall
    }

    fun isOnlyAudio(): Boolean {
        return isOnlyAudio
    }

    fun setOnlyAudio(onlyAudio: Boolean) {
        isOnlyAudio = onlyAudio
    }

    fun isFrontCamera(): Boolean {
        return isFrontCamera
    }

    fun setFrontCamera(frontCamera: Boolean) {
        isFrontCamera = frontCamera
    }

    fun isVideoRequest(): Boolean {
        return isVideoRequest
    }

    fun setVideoRequest(videoRequest: Boolean) {
        isVideoRequest = videoRequest
    }

    fun isFakeCall(): Boolean {
        return isFakeCall
    }

    fun setFakeCall(fakeCall: Boolean) {
        isFakeCall = fakeCall
    }

    /**
     * Own number from the account, or null without an account; several senders return early on
     * null.
     */
    internal val myJidNumber: String?
        get() {
            val account = reengAccountHandler.reengAccount
            return if (account != null) account.number else null
        }

    private fun onXmppStateChanged(state: XMPPState) {
        xmppConnectStateChange(state)
    }

    private fun onConnectInternetChanged(isConnect: Boolean) {
        listCallStateListener?.forEach { callStateListener ->
            callStateListener.onChangeConnectInternet(isConnect)
        }
    }

    /**
     * On CONNECTED, pending WHAT_END_CALL and WHAT_START_RECONNECT messages are cancelled, one ICE
     * restart may be forced, a pending accept is resent and the queued call data drained in
     * arrival order. On DISCONNECT the queue is emptied, so data produced before a drop is not
     * sent later.
     */
    private fun xmppConnectStateChange(state: XMPPState) {
        if (state.state == XMPPState.State.CONNECTED) {
            handleTimerCall.removeMessages(96)
            handleTimerCall.removeMessages(94)
            // An ICE restart is forced only when bandwidth had dropped (timeStampDisconnect > 0),
            // restart is enabled with timeRestartBw >= 0, and no restart was forced since the
            // drop.
            if (timeStampDisconnect > 0 && callInitParam != null
                && !isRecentRestartICE && callInitParam!!.isEnableRestartICE && callInitParam!!.timeRestartBw >= 0
            ) {
                if (callRTCHelper != null) {
                    callRTCHelper!!.restartReason = ReengCallPacket.RestartReason.BW_0
                    callRTCHelper!!.forceRestartICE()
                }
                isRecentRestartICE = true
            }

            // The answer was given but its accept never went out; it is sent again now that XMPP
            // is back.
            if (isAnswerCall && !isSendAnswerCallSuccess) {
                sendMessageCallAccept()
            }
            // Call-out calls send each item as call-out data, other calls as a call message.
            sendCallDataQueue?.let { queue ->
                synchronized(queue) {
                    while (!sendCallDataQueue!!.isEmpty()) {
                        val data = sendCallDataQueue!![0]
                        sendCallDataQueue!!.removeAt(0)
                        if (callInitParam != null && callInitParam!!.isCallOut) {
                            sendMessageCallOutData(data)
                        } else {
                            sendCallMessage(data, data.isSdp)
                        }
                    }
                }
            }
        } else if (state.state == XMPPState.State.DISCONNECT) {
            if (!sendCallDataQueue!!.isEmpty())
                sendCallDataQueue!!.clear()
        }
    }

    /**
     * Caller path once permissions are granted. Without a partner number or own number, listeners
     * are told the call ended and the call notification is cancelled. Otherwise the call is marked
     * started and the packet id is made on appExecutors.dispatcher; the conversation is created if
     * missing, and on Main the id goes to the one-argument startCallAfterCheckPermission and, for
     * calls that are not call-out, into callMessageMapping.
     */
    fun startCallAfterCheckPermission() {
        if (numberPartnerRequest == null || myJidNumber == null) {
            listCallStateListener?.forEach { callStateListener ->
                callStateListener.endCall(false)
            }
            CallNotificationManager.getInstance(context).cancel()
            return
        }
        isStartedCall = true
        callHandlerScope.launch(appExecutors.dispatcher){
            // The packet id is made before the conversation lookup. It becomes the caller's call
            // session and is recorded in the mapping below for calls that are not call-out.
            val iqId: String = GenPacketIDHelper.getInstance().genPacketId(
                ReengMessagePacket.Type.chat.toString(),
                ReengMessagePacket.SubType.call_rtc_2.toString()
            )
            // The conversation lookup runs on appExecutors.dispatcher; the phone-number list
            // refreshes after it are pushed to Main.
            if (conversationCall == null) {
                Timber.d("findOrCreateConversationByNumber: startCallAfterCheckPermission")
                conversationCall =
                    conversationHandler.findOrCreateConversationByKey(numberPartnerRequest!!)
                callHandlerScope.launch(Dispatchers.Main,block = {
                    reengAccountHandler.setListPhoneNumberOfMe()
                    if ((callInitParam != null) && (callInitParam!!.isVideoCall)) {
                        reengAccountHandler.setListPhoneNumberOfMe()
                        reengAccountHandler.setListPhoneNumberOther()
                        callHandlerScope.launch(Dispatchers.Main,block = {
                            contactHandler.setListPhoneNumberOther()
                        })
                    }
                })
            }
            callHandlerScope.launch(Dispatchers.Main,block = {
                startCallAfterCheckPermission(iqId)
                if (TextUtils.isEmpty(numberPartnerRequest)) {
                    numberPartnerRequest = ""
                }
                if (!(callInitParam != null && callInitParam!!.isCallOut)) {
                    callMessageMapping.addPacketId(
                        iqId,
                        numberPartnerRequest!!,
                        isVideoRequest,
                        null,
                        null,
                        isCallOutRequest,
                        true
                    )
                }
            })
        }
    }

    /**
     * Stores the call request, then on appExecutors.dispatcher ensures conversationCall exists,
     * naming it after namePartnerRequest when one is given, before saveDataCall runs on Main.
     * handleIncomingCall passes callTypeRequest 2, which makes isCaller() false for the rest of
     * the call; the default 1 makes this side the caller.
     */
    fun startSaveDataCall(numberPartner:String,isVideoRequest:Boolean,callTypeRequest:Int= 1,isCallOutRequest:Boolean=false,namePartnerRequest:String?="") {
        this.numberPartnerRequest = numberPartner
        this.namePartnerRequest = namePartnerRequest
        this.isVideoRequest = isVideoRequest
        this.callTypeRequest = callTypeRequest
        this.isCallOutRequest = isCallOutRequest
        callHandlerScope.launch(appExecutors.dispatcher) {
            if (conversationCall == null) {
                conversationCall = conversationHandler.findOrCreateConversationAndSavePhoneNumber(
                    numberPartnerRequest!!,
                    numberPartnerRequest!!
                )
                if (!TextUtils.isEmpty(this@CallHandler.namePartnerRequest) && conversationCall != null) {
                    conversationCall!!.groupName = this@CallHandler.namePartnerRequest
                }
            }
            callHandlerScope.launch(Dispatchers.Main, block = {
                saveDataCall()
            })
        }
    }
    /**
     * Fills callInitParam, when present, and starts call audio. State 100 and the start time are
     * taken first; insertMessageCall later uses this time as the call's start.
     */
    internal fun initCall(numberPartner: String?,numberCaller: String?,numberCallee: String?,callSession:String?,callType: Int,isCallOut: Boolean,isPartnerEnableVideoCall: Boolean) {
        timeStartCurrentCall = TimerHelper.getCurrentTime()
        currentCallState = 100
        callInitParam?.let { param ->
            param.partnerNumber = numberPartner
            param.numberCallee = numberCallee
            param.numberCaller = numberCaller
            param.callType = callType
            param.isCallOut = isCallOut
            param.isVideoCall = isPartnerEnableVideoCall
            param.callSession = callSession

        }
        // The speaker turns on only for a video call without a headset: video with no headset
        // gives true, video with a headset or any audio call gives false.
        setEnableSpeaker(isPartnerEnableVideoCall && !isHeadset)
        this.isPartnerEnableVideoCall = isPartnerEnableVideoCall
        audioCallHandler.startCall(isEnableSpeaker, isEnableAudio)
        isInitCallCompleted = true

        // Local video starts on only for callType 1; handleIncomingCall passes 2, so a callee
        // starts with video off until it answers.
        if (callType == 1)
            isEnableVideoCall = isPartnerEnableVideoCall
        else
            isEnableVideoCall = false
    }
    /**
     * Asks the server to set up the call and, on success, starts media with the ICE servers and
     * codecs in the reply. Any failure, including a null or non-RESULT reply or an XMPPException,
     * ends the call. Does nothing when callInitParam is null.
     */
    private fun sendIQInitCall() {
       callInitParam?.let { param ->
           val ns =  if (configHandler.isEnableFCallViaFS() && !param.isCallOut && !param.isVideoCall) "mocha:iq:initcallv2" else if (param.isCallOut) "mocha:iq:initcallout" else "mocha:iq:initcall"
           val iqCall = IQCall(ns).apply {
               type = IQ.Type.GET
               callSession = param.callSession
               // The packet id equals the call session.
               packetID = param.callSession
               caller = param.numberCaller
               callee = param.numberCallee
               isVideo = param.isVideoCall
               virtual = ""
               language = MochaSDKManager.getInstance().languageCode
               country = MochaSDKManager.getInstance().countryCode
               platform = "Android"
               revision = "38"
               isCalloutGlobal = configHandler.callOutGlobalState
               isCallout = 1
               osVersion = Build.VERSION.RELEASE
               // The partner's operator comes from the conversation's phone number, else from a
               // contact lookup by conversation key; null when neither has one.
               toOpr = conversationCall?.phoneNumber?.operator ?: contactHandler.findPhoneNumberByPhone(conversationCall?.conversationKey ?: "")?.operator
               fromOpr = configHandler.operator
           }
           callHandlerScope.launch(appExecutors.dispatcher) {
               try {
                   val iqResult = xmppManager.sendPacketThenWaitingResponse(iqCall, false) as IQCall?
                   if (iqResult != null && iqResult.type == IQ.Type.RESULT) {
                       // An empty error code or "200" counts as success. Any other code is logged,
                       // and the call is ended.
                       if (!TextUtils.isEmpty(iqResult.errorCode) && "200" != iqResult.errorCode) {
                           if ("401" == iqResult.errorCode) {
                               Timber.e("init call error: 401")
                           } else if ("404" == iqResult.errorCode) {
                               Timber.e("init call error: 404")
                           } else {
                               Timber.e("init call error: unknown")
                           }
                           handleEndCall(false)
                       } else {
                           // The IQ result is kept on callInitParam before media starts.
                           param.callInitIQResult = iqResult
                           this@CallHandler.startCall(
                               iqResult.iceServers,
                               iqResult.codecPrefs,
                               iqResult.codecVideoPrefs
                           )
                       }
                   } else {
                       Timber.e("init call fail")
                       handleEndCall(false)
                   }
               } catch (e: XMPPException) {
                   // An XMPPException is printed, and the call is ended.
                   e.printStackTrace()
                   handleEndCall(false)
               }
           }
       }
    }
    /**
     * Runs on appExecutors.dispatcher. Stores the ICE servers and codecs on callInitParam; a
     * call-out then sends the invite, playing the ringing tone first when fcallviafs is 1, while
     * other calls start WebRTC as the offering side. Nothing happens when callInitParam is null.
     */
    private fun startCall(
        iceServers: ArrayList<IceServer>,
        codecPrefs: String?,
        codecVideoPrefs: String?
    ) {
        callHandlerScope.launch(appExecutors.dispatcher) {
            if (callInitParam != null) {
                callInitParam!!.currentIceServers =
                    CallRTCHelper.convertStringeeIceServers(iceServers)
                callInitParam!!.codecAudio = codecPrefs
                callInitParam!!.codecVideo = codecVideoPrefs
                if (callInitParam!!.isCallOut) {
                    if (callInitParam!!.fcallviafs == 1L) {
                        startMediaRinging()
                    }
                    sendMessageStartCallOut()
                } else {
                    if (callRTCHelper != null) {
                        callRTCHelper!!.startCall(callInitParam!!, true)
                    }
                }
            }
        }
    }

    /**
     * Sends the call-out invite and reports state 100; without a conversation or callInitParam the
     * call is ended instead.
     */
    private fun sendMessageStartCallOut() {
        conversationCall?.let {
            if (callInitParam != null) {
                sendCallOutMessage(CallOutType.invite, null, it, null, null)
                notifyOnConnectStateChange(100)
                return
            }
        }
        handleEndCall(false)
    }

    /**
     * CallRTCHelper callback for local SDP and candidates. The authentication check and the
     * enqueue happen under the queue lock, which xmppConnectStateChange also takes while draining.
     */
    override fun sendCallData(callData: CallData, isRestartICE: Boolean) {
        synchronized(sendCallDataQueue!!) {
            if (xmppManager.isAuthenticated()) {
                sendCallMessage(callData, isRestartICE)
            } else {
                sendCallDataQueue!!.add(callData)
            }
        }
    }

    override fun sendCallOutData(data: String, isCandidate: Boolean) {
        isExistCall()
    }

    /**
     * Acts only for callType 1 with ICE restart enabled and a state other than CONNECTED. After
     * RESTARTICE_CONNECTED the speaker routing is reapplied through setSpeakerOn.
     */
    override fun sendMessageStateICE(connectionState: StringeeConnectionState) {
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
                    if (audioCallHandler != null) {
                        Timber.i("-------------audioManager setSpeakerphoneOn " + audioCallHandler!!.isSpeaker())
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
     * Synchronized so state changes from RTC callbacks, accept handlers and timers apply one at a
     * time. Whatever the state, listeners hear it at the end.
     */
    @Synchronized
    fun callConnectStateChange(status: Int) {
        currentCallState = status

        // 200 stops tones and cancels a scheduled WHAT_END_CALL; only the first 200 of a call
        // records the connect time, notifies and starts the duration timer.
        if (status == 200) {
            stopMediaPlayer()
            handleTimerCall.removeMessages(WHAT_END_CALL)
            if (timeCallConnected == 0L) {
                timeCallConnected = TimerHelper.getCurrentTime()
                conversationCall?.let {
                    SDKNotificationListenerManager.notifyCall(it, currentCallState, callTypeRequest)
                }
                startTimeCall()
            }
            // Back at 200, bandwidth counts as restored, so a later XMPP reconnect forces no ICE
            // restart.
            timeStampDisconnect = 0
        } else if (isExistCall()) {
            val zeroBwEndCall = callInitParam?.zeroBwEndCall ?: 0L
            // 203 during a connected call with zeroBwEndCall > 0 schedules the end; zeroBwEndCall
            // is 25000 ms for a callee whose offer left it at 0.
            if (zeroBwEndCall > 0 && currentCallState == 203) {
                if (timeCallConnected > 0) {
                    // schedule ending the call if bandwidth stays at zero
                    callInitParam?.let {
                        // Cancelled by a later 200 state or by XMPP CONNECTED, both of which
                        // remove WHAT_END_CALL.
                        handleTimerCall.sendEmptyMessageDelayed(96, it.zeroBwEndCall)
                    }

                    // Quality 0 is reported only when the device itself has no network.
                    if (!NetworkStateHelper.getInstance(context).isConnectedNetwork()) {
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

    /**
     * Kept for later rendering and handed to streamAddedListener, if one is set.
     */
    override fun addLocalStream(stream: StringeeStream) {
        localStream = stream
        notifyLocalStreamAdded()
    }

    override fun addRemoteStream(stream: StringeeStream) {
        remoteStream = stream
        notifyRemoteStreamAdded()
    }

    /**
     * The log line prints the old value, since the new one is stored after it.
     */
    override fun switchCameraDone(isFrontCamera: Boolean) {
        Timber.i("switch camera done isFrontCamera = " + this.isFrontCamera)
        this.isFrontCamera = isFrontCamera
        listCallStateListener?.forEach {
            it.switchCameraSuccess()
        }
    }

    /**
     * Only state 2 is handled. For a video call past the accept stage the partner is told video is
     * off; isHasErrorCamera makes the next setEnableVideoCall restart the camera.
     */
    override fun cameraStateChange(state: Int) {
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

    /**
     * Without a front camera the back one is used; listeners are told as for a finished switch.
     */
    override fun notFoundFrontCamera() {
        isFrontCamera = false
        listCallStateListener?.forEach {
            it.switchCameraSuccess()
        }
    }

    /**
     * Meets the accept from the other side. Caller: if handleAcceptCall already ran, video and
     * audio are applied, queued candidates flushed and the state moves on; if not,
     * handleAcceptCall finishes later. Callee: goes on only if the accept packet was already sent;
     * otherwise sendMessageCallAccept finishes through startWebRtcCall.
     */
    override fun initWebRTCSuccess() {
        isInitWebRTCSuccess = true
        if (isCaller()) {
            if (isAcceptCall) {
                callRTCHelper?.changeVideoEnable(isEnableVideoCall)
                callRTCHelper?.setEnableAudio(isEnableAudio)
                callInitParam?.let { itParams ->
                    if (isPartnerEnableVideoCall) {
                        notifyPartEnableVideo(true)
                    }
                    // Applies candidates that handleReceivedCallCandidate queued while the state
                    // was below 198.
                    callRTCHelper?.putAllCallDataFromQueue()
                    // A call-out goes straight to 200; other calls stop at 198 and wait for WebRTC
                    // to report 200.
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
            // The callee's work moves to appExecutors.dispatcher.
            if (isSendAnswerCallSuccess) {
                callHandlerScope.launch(appExecutors.dispatcher) {
                    if (callInitParam?.isCallOut == true) {
                        callConnectStateChange(200)
                    } else {
                        callConnectStateChange(198)
                        callRTCHelper?.setEnableAudio(isEnableAudio)
                        callRTCHelper?.changeVideoEnable(isEnableVideoCall)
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

    /**
     * Only a restart on callType 1 attaches the current ICE servers and settingXML; everything
     * else goes as bare call data. Nothing is sent without callInitParam.
     */
    private fun sendCallMessage(callData: CallData, isRestartCall: Boolean) {
        if (callInitParam != null) {
            if (isRestartCall && callInitParam!!.callType == 1) {
                sendCallMessage(null, conversationCall, callData, false, callInitParam!!.currentIceServers, settingXML)
            } else {
                sendCallMessage(null, conversationCall, callData)
            }
        }

    }

    /**
     * Tells the partner local video is on or off; it changes no local state.
     */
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

    /**
     * Answers a second incoming call busy while another call is live. The reply reuses the
     * incoming packet's caller, callee, session and video flag. Nothing is sent without a
     * conversation or own number.
     */
    private fun sendBusyCallMessage(conversation: Conversation?, receivePacket: ReengCallPacket) {
        if (conversation == null || myJidNumber == null) return
        val packetId = GenPacketIDHelper.getInstance().getMessagePacketId("8", conversation.type)
        val mCallMessage = MochaCallMessage(myJidNumber!!, conversation.conversationKey, TimerHelper.getCurrentTime(), packetId, conversation.conversationKey)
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

    /**
     * All call messages are built and sent in sendCallMessageAsync on callHandlerScope's default
     * IO dispatcher, so callers do not wait for the send.
     */
    private fun sendCallMessage(callError: CallError?, conversation: Conversation?, callData: CallData?, restartICE: Boolean,
                                list: LinkedList<StringeeIceServer>?, settingXML: String?) {
        callHandlerScope.launch {
            sendCallMessageAsync(conversation,
                this@CallHandler,
                callError, list, restartICE, callData, settingXML)
        }
    }


    /**
     * Uses the numbers stored on callInitParam; does nothing when it is null.
     */
    private fun sendCallOutMessage(type: CallOutType, status: CallStatus?, conversation: Conversation?, data: String?,
                                   list: LinkedList<StringeeIceServer>?) {
        callInitParam?.let {
            sendCallOutMessage(it.numberCaller!!, it.numberCallee!!, type, status, conversation, data, list)
        }
    }

    /**
     * Builds a call-out message with a fresh packet id plus the session, the call-via flag and the
     * direction from callInitParam. Nothing is sent without a conversation or callInitParam.
     */
    private fun sendCallOutMessage(callerNumber: String, calleeNumber: String, type: CallOutType, status: CallStatus?,
                                   conversation: Conversation?, data: String?, listIces: LinkedList<StringeeIceServer>?) {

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
            // fcallviafs equal to 1 sets the call-via flag; any other value clears it.
            mCallMessage.isEnableCallViaFs = it.fcallviafs == 1L
            // isCallIn is the reverse of isCaller().
            mCallMessage.isCallIn = !isCaller()

            var newPacket: ReengMessagePacket? = callMessageMapping.mapCallOutMessageToPacket(mCallMessage, conversation)
            if (newPacket != null) {
                // The partner's operator comes from the conversation, else from the in-memory
                // contact list; own operator comes from config.
                newPacket.toOpr = if (conversation.phoneNumber?.operator == null) {
                    val phoneNumber = contactHandler.findPhoneNumberInMem(conversation.conversationKey)
                    phoneNumber?.operator
                } else {
                    conversation.phoneNumber?.operator
                }
                newPacket.fromOpr = configHandler.operator
            }
            Timber.d(newPacket?.toString())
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
            // Only non-call-out calls with callType 1 carry settings. The result is one empty
            // element with every value quoted, for example <setting restartICE="1"
            // iceTimeout="15000" ... delayRestartOnFailed="0" />; restartICE is "1" or "0".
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

                // bundlePolicy, rtcpMuxPolicy and iceTransportsType are added only when non-empty.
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


    /**
     * Wraps call-out SDP or candidate text as CallData typed "sdp" or "candidate" and gives it
     * straight to WebRTC, with no queueing by state.
     */
    private fun handleCallOutData(packet: ReengCallOutPacket): Unit? {
        synchronized(this) {
            val dataType = if (packet.callOutType == CallOutType.data_sdp) "sdp" else "candidate"
            return callRTCHelper?.let {
                it.addCallData(CallData(dataType, packet.callOutData), true)
            }
        }
    }

    /**
     * Call-out status mapping: callOut starts WebRTC, ringing and local_ringing ring, response is
     * an audio-only accept, busyhere ends as busy, notFound and notAnswer end normally, and
     * timeout records a missed call from the packet's send time.
     */
    private fun handleCallOutStatus(packet: ReengCallOutPacket, senderNumber: String?) {
        when (packet.callStatus) {
            ReengCallOutPacket.CallStatus.callOut -> {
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
     * Returns true for a repeated id and also for a null id, so packets without an id are dropped.
     * The first id of a call creates the list, and each new id is added. Example: ids A, B, A give
     * false, false, true.
     */
    private fun checkDuplicateCallMessage(packetId: String?): Boolean {
        packetId?.let {
            if (listPackIdReceiveSession == null) {
                listPackIdReceiveSession = mutableListOf<String>()
                listPackIdReceiveSession?.add(packetId)
                return false
            }
            val isDuplicate = listPackIdReceiveSession?.contains(packetId) ?: false
            if (!isDuplicate) listPackIdReceiveSession?.add(packetId)
            return isDuplicate
        }
        return true
    }

    private fun handleTimeoutEventReceive(
        packet: ReengCallPacket,
        senderNumber: String?,
        typeEnd: Int = 0,
        isCallOut: Boolean = false
    ) {
        conversationCall?.let { conv ->
            insertMessageCall(
                502,
                conv,
                senderNumber ?: "",
                packet.timeSend,
                packet.isVideoCall,
                typeEnd,
                isCallOut
            )
        }
        callHandlerScope.launch(Dispatchers.Main) {
            checkEndCallShowNotification(true, packet.isVideoCall)
            resetCall()
        }
    }

    /**
     * Records a 502 (missed) entry for the current conversation, then on Main ends the call with
     * the missed-call notification and resets it.
     */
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
                senderNumber ?: "",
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

    /**
     * Moves to 180 and plays the looping ringing tone until a 200 state or an accept stops it.
     */
    private fun handleRinging() {
        currentCallState = 180
        startMediaRinging()
        notifyCallStateChange()
    }

    /**
     * Local hang-up, run on Main. Without a live call listeners are only told it ended; a fake
     * call goes to handleEndFakeCall. Otherwise the record type follows role and duration: 503 for
     * any answered call, 501 for a caller's unanswered call, 505 for a callee's.
     */
    fun handleEndCall(isCalleeBusy: Boolean) {
        callHandlerScope.launch(Dispatchers.Main) {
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


            var typeEnd = 503
            if (isCaller()) { // nguoi goi
                if (timeDurationCall > 0) {
                    callInitParam?.let {
                        // A call-out sends stop_call; other calls send endCall. When unanswered, a
                        // non-call-out call sends busyCall instead if isCalleeBusy was passed.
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
            // endCall and insertMessageCall run before resetCall, which clears conversationCall,
            // timeDurationCall and the call's numbers that the record needs.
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

    /**
     * Each bandwidth report goes to listeners first. A zero upload adds to the disconnect count
     * and may play the hold tone; a non-zero one clears the count and allows a new forced ICE
     * restart.
     */
    override fun bandwidthReport(bwUp: Long, bwDown: Long, timeStamp: Long) {
        listCallStateListener?.forEach {
            it.bandwidthReport(bwUp, bwDown)
        }
        when (bwUp) {
            0L -> {
                countTimeDisconnect++
                if (TimerHelper.getCurrentTime() - timeStampDisconnect > callInitParam!!.timedis2recon) {
                    if (NetworkStateHelper.getInstance(context).isConnectedNetwork()) {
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
        val initParam: CallInitParam? = callInitParam
        initParam?.let { config ->
            if (config.zeroBwEndCall > 0 && countTimeDisconnect * 2 * 1000 >= config.zeroBwEndCall) {
                handleEndCall(false)
            }

            // restart ICE
            if (bwUp == 0L && !isRecentRestartICE && config.isEnableRestartICE && config.timeRestartBw >= 0) {
                callRTCHelper?.apply {
                    restartReason = ReengCallPacket.RestartReason.BW_0
                    forceRestartICE()
                }
                isRecentRestartICE = true
                return
            }
        }
    }

    /**
     * Same queue rule as sendCallData, for call-out media data.
     */
    override fun sendCallOutData(callData: CallData) {
        sendCallDataQueue?.let {
            synchronized(it) {
                // check xmpp truoc khi them vao queue
                if (getXmppManager().isAuthenticated()) {
                    sendMessageCallOutData(callData)
                } else {
                    it.add(callData)
                }
            }
        }

    }

    /**
     * SDP is sent as data_sdp and anything else as data_canditate, with the current ICE servers
     * attached.
     */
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


    /**
     * Tears down in this order: audio, duration timer, connect time-out, end tone, ringtone,
     * listeners, WebRTC, the phone-number subscription made by handleIncomingCall, streams, and
     * the call's notifications. It leaves the call state to resetCall.
     */
    private fun endCall(isCalleeBusy: Boolean = false) {
        audioCallHandler.endCall()
        stopTimeCall()
        stopTimerTimeOut()
        startRingEndCall()
        audioCallHandler.stopRingTone()
        notifyEndCall()
        callRTCHelper?.stopCall()
        getConversationHandler().removeConversationChangePhoneNumberEvent(this)
        localStream = null
        remoteStream = null
        conversationCall?.let { conv ->
            CallNotificationManager.getInstance(context).cancel(conv)
            SDKNotificationListenerManager.cancel(conv)
        }
    }

    /**
     * Uses the media stream's first video track, else the stream's own track; isOff detaches the
     * sink, otherwise it is attached. No-op without a stream, sink or track.
     */
    fun pauseOrContinueVideoView(
        stringeeStream: StringeeStream?,
        videoView: VideoSink?,
        isOff: Boolean
    ) {
        Timber.d("DEVLOG pauseOrContinueVideoView $isOff")
        stringeeStream?.let {
            var videoTrack: VideoTrack? = null
            videoTrack = if (it.mediaStream != null && it.mediaStream.videoTracks.size > 0) {
                it.mediaStream.videoTracks[0]
            } else if (it.videoTrack != null) {
                it.videoTrack
            } else {
                null
            }
            videoView?.let { sink ->
                videoTrack?.let { track ->
                    if (isOff) {
                        track.removeSink(sink)
                    } else {
                        track.addSink(sink)
                    }
                }
            }
        }
    }

    /**
     * The partner ended the call or answered busy. Busy records 500 and plays the busy tone;
     * otherwise an unanswered call is 505 for the caller and 502 (missed) for the callee, and an
     * answered one 503. Only 502 shows the missed-call notification. When no call exists the event
     * is only logged.
     */
    private fun endCallEvent(isCalleeBusy: Boolean) {
        callHandlerScope.launch(Dispatchers.Main) {
            Timber.d("endCallEvent: isExistCall = ${isExistCall()}")
            if (isExistCall()) {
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

    /**
     * Shows the missed-call notification only when asked and the chat screen for that conversation
     * is not open, then ends the call in every case.
     */
    internal fun checkEndCallShowNotification(
        shouldShowMissCallNotification: Boolean,
        isVideoCall: Boolean = false
    ) {
        conversationCall?.let {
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

    /**
     * Listeners hear endCall(false) on Main, after the caller has returned.
     */
    private fun notifyEndCall() {
        callHandlerScope.launch(Dispatchers.Main) {
            listCallStateListener!!.forEach {
                it.endCall(false)
            }
        }
    }

    /**
     * For a number that may not be the current partner: the conversation is found or created on
     * appExecutors.dispatcher before the record is written.
     */
    private fun insertMessageCall(
        stateCall: Int,
        partnerNumber: String,
        numberCaller: String,
        timeStartCall: Long,
        isVideoCall: Boolean,
        conversationType: Int = 0
    ) {
        getCallHandlerScope().launch(getAppExecutors().dispatcher) {
            val conversation =
                conversationHandler.findOrCreateConversationAndSavePhoneNumber(partnerNumber, partnerNumber)
            insertMessageCall(stateCall, conversation, numberCaller, timeStartCall, isVideoCall, conversationType)
        }
    }

    /**
     * Writes the call into the conversation and the call log. The message and the log entry are
     * built now, before the caller resets state; only storage runs later. A record for a
     * conversation other than the current call's gets zero duration, and its log receiver is own
     * number instead of the callee.
     */
    private fun insertMessageCall(
        callState: Int,
        conversation: Conversation,
        numberCaller: String,
        timeCall: Long,
        isVideoCall : Boolean,
        threadId: Int = 0,
        isCallOut : Boolean = false
    ) {
        val isCurrentCall = conversation.conversationKey == conversationCall?.conversationKey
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
        if (!isCurrentCall) incomingMessage.duration = 0L
        getCallHandlerScope().launch(getAppExecutors().dispatcher) {
            // The message is emitted before the database insert, so it has no database id when
            // emitted; an insert failure is only logged.
            val tempConversation =
                conversationHandler.addMessageToConversation(incomingMessage, conversation)
            messageHandler.emitCallMessage(incomingMessage, tempConversation)
            incomingMessage.conversationId = tempConversation.id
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
            logCall.receiverNumber = if (isCurrentCall) numberCallee else myJidNumber
        }
        logCall.timeStartCall = timeCall
        logCall.duration = if (isCurrentCall) timeDurationCall else 0L
        // Direction 0 when the caller number is own number, else 1.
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

        // The record type sets the log state: 500 busy, 501 cancel, 502 miss, 503 normal, 504
        // timeout, 505 rejected; other values leave the state unset.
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
            insertCallLog(logCall, isVideoCall)
        }
    }

    /**
     * Uses the contact number as both the partner and the caller.
     */
    private fun insertMessageCall(
        callState: Int,
        contactNumber: String,
        timeCall: Long,
        isVideoCall : Boolean
    ) {
        insertMessageCall(callState, contactNumber, contactNumber, timeCall, isVideoCall)
    }

    /**
     * Builds the call message. Incoming messages (direction 1) go from the partner to own number
     * with readState 2; outgoing ones go from own number to the partner with status 8. Duration is
     * set only once the call has run.
     */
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

        // The packet id is made with threadId as the conversation type.
        val packetId =
            GenPacketIDHelper.getInstance().getMessagePacketId(
                "8",
                threadId
            )
        var callMessage: MochaCallMessage
        if (direction == 1) {
            callMessage =
                MochaCallMessage(conversationId, myJidNumber.orEmpty(), timeCall, packetId, conversationId)
            callMessage.readState = 2
            if (timeDurationCall > 0) {
                callMessage.duration = timeDurationCall
            }
        } else {
            callMessage =
                MochaCallMessage(myJidNumber.orEmpty(), conversationId, timeCall, packetId, conversationId)
            callMessage.status = 8
            if (timeDurationCall > 0) {
                callMessage.duration = timeDurationCall
            }
        }
        callMessage.callState = state
        callMessage.messageType = messageType
        callMessage.direction = direction
        return callMessage
    }

    /**
     * Returns every per-call flag to its idle value, so isExistCall turns false unless a fake or
     * GSM call is flagged. Audio is re-enabled and the speaker turned off through their setters,
     * so the audio handler and WebRTC follow. The duplicate-id list is dropped, so the next call
     * starts with a fresh one.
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
        listPackIdReceiveSession?.run {
            listPackIdReceiveSession?.clear()
        }
        listPackIdReceiveSession = null
        isAcceptCall = false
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
     * Local answer. The time-out, tones and ringtone stop and audio focus is taken before the
     * existence check; with no call left it ends through handleEndCall(true).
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
        // Audio-only clears every video flag; otherwise local video turns on only if the call was
        // offered as video.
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
     * Without network only a toast is shown; isAnswerCall stays set, so xmppConnectStateChange
     * resends on reconnect. Otherwise the accept, with a fresh packet id and the call session, is
     * sent on callHandlerScope. An XMPPException reports the call as failed on the main
     * dispatcher.
     */
    private fun sendMessageCallAccept() {
        if (!NetworkStateHelper.getInstance(context).isConnectedNetwork()) {
            getCallHandlerScope().launch(getAppExecutors().mainDispatcher) {
                ToastUtils.showToast(context, context.getString(R.string.ms_no_internet_connection))
            }
            return
        }

        getCallHandlerScope().launch {
            // Nothing is sent without a conversation, own number or callInitParam.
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
                // On success WebRTC starts at once if it is already initialised; otherwise state
                // 199 waits for initWebRTCSuccess, which finishes the callee side.
                if (xmppManager.sendPacketWithoutTryCatch(packetAccept)) {
                    isSendAnswerCallSuccess = true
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

    /**
     * The partner accepted (caller side), on the main dispatcher. The time-out and tones stop;
     * audio-only turns video off and tells listeners, otherwise the partner counts as sending
     * video when the call is a video call.
     */
    @Synchronized
    private fun handleAcceptCall(isOnlyAudio: Boolean) {
        callHandlerScope.launch(appExecutors.mainDispatcher) {
            stopTimerTimeOut()
            stopMediaPlayer()
            if (!isExistCall()) {
                return@launch
            }

            isAcceptCall = true
            audioCallHandler.requestAudioFocus()

            if (isOnlyAudio) {
                isEnableVideoCall = false
                callInitParam?.isVideoCall = false
                isPartnerEnableVideoCall = false
                listCallStateListener?.forEach {
                    it.answerOnlyAudio()
                }
            } else if (isAllowVideoCall()) {
                isPartnerEnableVideoCall = true
            }

            // With WebRTC ready, setup finishes here as in initWebRTCSuccess; otherwise state 199,
            // and initWebRTCSuccess finishes later because isAcceptCall is now set.
            if (isInitWebRTCSuccess) {
                callRTCHelper?.changeVideoEnable(isEnableVideoCall)
                callRTCHelper?.setEnableAudio(isEnableAudio)
                callInitParam?.let { param ->
                    if (isPartnerEnableVideoCall) {
                        notifyPartEnableVideo(true)
                    }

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
                callConnectStateChange(199)
            }
        }
    }

    // message 95 drives the call duration timer
    private fun startTimeCall() {
        // The hasMessages check keeps a second start, such as a fake-call accept, from creating a
        // second tick chain.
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
        handleTimerCall.removeMessages(95)
    }

    /**
     * Called each tick by handleTimerMessage: listeners get the formatted duration and
     * MochaSDKManager the raw milliseconds.
     */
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
        if (callInitParam == null) {
            callInitParam = CallInitParam()
        }
        callInitParam?.apply {
            this.numberCaller = numberZalo
            this.isVideoCall = callPacket.isVideoCall
        }
    }

    /**
     * Sets up a new incoming call: the offer's settings are copied into callInitParam, the call is
     * started as callee (callType 2, not call-out), the offer's call data is kept, the state moves
     * to 180 and the caller is told it is ringing.
     */
    private fun handleIncomingCall(callPacket: ReengCallPacket, conversation: Conversation) {
        this.conversationCall = conversation
        val callMessage = callMessageMapping.mapPacketToCallMessage(callPacket, conversation)

        if (callInitParam == null) {
            callInitParam = CallInitParam()
        }
        callInitParam?.apply {
            // Zero from the offer means default: iceTimeout 15000, restartICEPeriod 5000,
            // restartICELoop 1, zeroBwEndCall 25000, timedis2recon 4000; other fields are copied
            // as they are.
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
        callConnectStateChange(180)
        sendCallMessage(ReengCallPacket.CallError.ringing, conversationCall, null)

        // On Main: the phone rings, the phone-number subscription is added, the request is stored
        // with callTypeRequest 2, the call notification updated and the incoming-call screen
        // opened. A ClassNotFoundException from these is only logged.
        callHandlerScope.launch(Dispatchers.Main) {
            audioCallHandler.ringPhone()
            conversationHandler.addConversationChangePhoneNumberEvent(this@CallHandler)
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


    /**
     * Schedules the no-answer time-out. The task runs on the Timer's thread; if a call still
     * exists it records 502 and passes the rest to onTimeOutCallConnect on Main.
     */
    fun startTimeOutTask(timeOut: Long) {
        if (timer == null) {
            timer = Timer()
        }
        val timerTaskTimeOut = object : TimerTask() {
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

    /**
     * A cancelled Timer takes no new tasks, so it is nulled and the next schedule makes a new one.
     * Cancelling also drops a pending fake-call time-out.
     */
    private fun stopTimerTimeOut() {
        if (timer == null) {
            return
        }
        timer!!.cancel()
        timer = null
    }


    /**
     * Candidates arriving before state 198 are queued in CallRTCHelper and applied later by
     * putAllCallDataFromQueue; from 198 on they go straight in. Ignored without a live call.
     */
    @Synchronized
    private fun handleReceivedCallCandidate(callPacket: ReengCallPacket) {
        if (isExistCall()) {
            if (currentCallState >= 198) {
                callRTCHelper?.addCallData(callPacket.callData, callInitParam!!.isCallOut)
            } else {
                callRTCHelper?.addCallDataToQueue(callPacket.callData)
            }
        }
    }

    /**
     * Removal follows the same state rule as candidates.
     */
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

    /**
     * An SDP addressed to own number is a new offer; any other SDP is the partner's answer to this
     * side's call and is given to WebRTC.
     */
    private fun handleReceiveSdp(
        callPacket: ReengCallPacket,
        conversation: Conversation,
        numberZalo: String
    ) {
        if (callPacket.callee == myJidNumber) {
            // An offer marked "end", or one that arrives during a live call (answered busy), only
            // becomes a missed call with a notification.
            if ("end" == callPacket.attrStatus) {
                insertMessageCall(
                    502, numberZalo,
                    callPacket.timeSend, callPacket.isVideoCall
                )
                CallNotificationManager.getInstance(context)
                    .showMissCallNotification(conversation, callPacket.isVideoCall)
            } else if (isExistCall()) {
                sendBusyCallMessage(conversation, callPacket)
                insertMessageCall(
                    502, numberZalo,
                    callPacket.timeSend, callPacket.isVideoCall
                )
                CallNotificationManager.getInstance(context)
                    .showMissCallNotification(conversation, callPacket.isVideoCall)
            } else {
                // The ringing time left decides: under 500 ms the offer is missed; otherwise the
                // call is set up and times out after that many milliseconds.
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
                startTimeOutTask(timeOut)
            }
        } else {
            if (isExistCall()) {
                callRTCHelper?.addCallData(callPacket.callData, callInitParam!!.isCallOut)
            }
        }
    }

    /**
     * Exact, case-sensitive session match; false when either session is null or there is no
     * callInitParam.
     */
    private fun checkCallSession(callSession: String?): Boolean {
        return if (callInitParam != null) {
            callInitParam?.callSession != null && callSession != null && callInitParam!!.callSession.equals(
                callSession, ignoreCase = false
            )
        } else {
            false
        }
    }


    /**
     * True while a partner number is stored, a call state is set, or a fake or GSM call is
     * flagged.
     */
    fun isExistCall(): Boolean {
        return numberPartnerRequest != null || currentCallState != -1
                || isFakeCall || isExistCallGSM
    }

    /**
     * The partner's videoEnable or videoDisable once the call is at 198 or above. If this side
     * asked for video, the message is the answer: enable switches the call to video and the camera
     * on, and either way listeners hear it and the request ends. If the partner had asked and now
     * sends disable, the prompt is withdrawn. Before 198 only the flag is stored.
     */
    private fun handlerRequestVideoEnable(isVideoCall: Boolean) {
        if (isExistCall() && currentCallState >= 198) {
            if (isRequestingVideoCall) {
                if (isVideoCall) {
                    callInitParam!!.setVideoCall(true)
                    callRTCHelper?.changeVideoEnable(true)
                    isEnableVideoCall = true
                }
                notifyPartEnableVideo(isVideoCall)
                isRequestingVideoCall = false
                return
            } else {
                if (isPartnerRequestingVideoCall) {
                    if (!isVideoCall) {
                        isPartnerRequestingVideoCall = false
                        if (listCallStateListener != null) {
                            val iterator = listCallStateListener!!.iterator()
                            while (iterator.hasNext()) {
                                iterator.next().showRequestVideoCall(false)
                            }
                        }
                        return
                    }
                }
                // Disable, or enable on a call that is already video, only updates the partner
                // flag and listeners.
                if (!isVideoCall || callInitParam == null || callInitParam!!.isVideoCall) {
                    notifyPartEnableVideo(isVideoCall)
                    isPartnerEnableVideoCall = isVideoCall
                    return
                } else if (currentCallState >= 198) {
                    isPartnerRequestingVideoCall = true
                    if (!audioCallHandler.isHeadsetNew()) {
                        if (!isEnableSpeaker) {
                            audioCallHandler.setSpeaker(true)
                        }
                    }
                    if (listCallStateListener != null) {
                        val iterator = listCallStateListener!!.iterator()
                        while (iterator.hasNext()) {
                            iterator.next().showRequestVideoCall(true)
                        }
                        return
                    }
                    return
                } else {
                    return
                }
            }
        }
        isPartnerEnableVideoCall = isVideoCall
    }

    /**
     * Local video toggle. Answering a partner's request sets the call's video flag and replies.
     * Turning video on in an audio call sends the request, turns the camera on and waits, with
     * isRequestingVideoCall set, for the partner's answer. Otherwise the partner is told, the flag
     * stored, the camera restarted after an error, and local video switched.
     */
    fun setEnableVideoCall(isVideoCall: Boolean) {
        if (isPartnerRequestingVideoCall) {
            isPartnerRequestingVideoCall = false
            callInitParam!!.setVideoCall(isVideoCall)
            sendMessageEnableVideo(isVideoCall)
        } else {
            val needSendServer: Boolean
            if (isVideoCall && !callInitParam!!.isVideoCall) {
                needSendServer = true
            } else {
                needSendServer = false
            }
            sendMessageEnableVideo(isVideoCall)
            if (needSendServer) {
                isEnableVideoCall = isVideoCall
                callRTCHelper?.changeVideoEnable(isVideoCall)
                isRequestingVideoCall = true
                return
            }
        }
        isEnableVideoCall = isVideoCall
        if (isHasErrorCamera) {
            checkRestartCamera()
        }
        callRTCHelper?.changeVideoEnable(isVideoCall)
    }

    /**
     * Switches the camera track only; no flags change and nothing is sent.
     */
    fun enableCameraWebRTC(isEnable: Boolean) {
        callRTCHelper?.changeVideoEnable(isEnable)
    }

    private fun notifyPartEnableVideo(enable: Boolean) {
        if (listCallStateListener != null) {
            val iterator = listCallStateListener!!.iterator()
            while (iterator.hasNext()) {
                iterator.next().partnerEnableVideo(enable)
            }
        }
    }

    /**
     * True only when callInitParam exists and marks a video call.
     */
    fun isAllowVideoCall(): Boolean =
        callInitParam!=null && callInitParam!!.isVideoCall

    fun isEnableVideoCall(): Boolean {
        return isEnableVideoCall
    }

    fun isEnableAudio(): Boolean {
        return isEnableAudio
    }

    /**
     * Keeps the flag, the audio handler and WebRTC in step.
     */
    fun setEnableAudio(isEnableAudio: Boolean) {
        this.isEnableAudio = isEnableAudio
        audioCallHandler.setEnableAudio(isEnableAudio)
        callRTCHelper?.setEnableAudio(isEnableAudio)
    }

    fun isEnableSpeaker(): Boolean {
        return isEnableSpeaker
    }

    /**
     * Stores the choice and applies it to the audio handler; appGotoForeground and
     * runAudioFakeCall reapply the stored value.
     */
    fun setEnableSpeaker(enableSpeaker: Boolean) {
        isEnableSpeaker = enableSpeaker
        audioCallHandler.setSpeaker(enableSpeaker)
    }

    /**
     * Attaches the renderer to the local or remote stream: the media stream's first video track if
     * it has one, otherwise the stream's own track. No-op when that stream is not set.
     */
    fun addViewRenderToStream(surfaceViewRenderer: VideoSink, isLocal: Boolean) {
        val stringeeStream = if (isLocal) localStream else remoteStream
        if (stringeeStream != null) {
            if (stringeeStream.mediaStream != null) {
                if (stringeeStream.mediaStream.videoTracks.size > 0) {
                    stringeeStream.mediaStream.videoTracks[0].addSink(surfaceViewRenderer)
                    return
                }
            }
            if (stringeeStream.videoTrack != null) {
                stringeeStream.videoTrack.addSink(surfaceViewRenderer)
            }
        }
    }

    fun addCallStateListener(callStateListener: CallStateListener) {
        if (!listCallStateListener!!.contains(callStateListener)) {
            listCallStateListener!!.add(callStateListener)
        }
    }

    fun removeCallStateListener(callStateListener: CallStateListener) {
        listCallStateListener!!.remove(callStateListener)
    }

    fun setStreamAddedListener(streamAddedListener: StreamAddedListener?) {
        this.streamAddedListener = streamAddedListener
    }

    fun removeStreamAddedListener() {
        streamAddedListener = null
    }

    fun setCaller(isCaller: Boolean) {
        this.isCaller = isCaller
    }

    /**
     * Decided by callTypeRequest: 1 is the caller, any other value the callee.
     */
    fun isCaller(): Boolean {
        return callTypeRequest == 1
    }

    /**
     * True when the number equals own number; two nulls also compare equal.
     */
    private fun isCaller(myNumber: String?): Boolean {
        return myNumber == myJidNumber
    }

    fun switchCamara() {
        callRTCHelper?.switchCamera()
    }

    fun isHeadset(): Boolean {
        return isHeadset
    }

    fun setHeadset(headset: Boolean) {
        isHeadset = headset
    }

    private fun startRingBusyCall() {
        callHandlerScope.launch(Dispatchers.Main) {
            startMediaCall(R.raw.call_busy, false, false, true)
        }
    }

    /**
     * Skipped after a busy answer, so the busy tone keeps playing. The end tone uses the speaker
     * when the call had it on.
     */
    fun startRingEndCall() {
        if (!isCalleeBusy) {
            callHandlerScope.launch(Dispatchers.Main) {
                startMediaCall(R.raw.call_ended, isOutGoingCall = false, _isLooping = false,
                    useSpeaker = isEnableSpeaker)
            }
        }
    }

    /**
     * Looping tone with voice-communication attributes; it stops on 200, an accept, or the next
     * tone.
     */
    private fun startMediaRinging() {
        callHandlerScope.launch(Dispatchers.Main) {
            startMediaCall(R.raw.call_ringing, isOutGoingCall = true, _isLooping = true)
        }
    }

    /**
     * Looping hold tone, started by bandwidthReport and WHAT_START_RECONNECT.
     */
    fun startMediaTryReconnect() {
        callHandlerScope.launch(Dispatchers.Main) {
            startMediaCall(R.raw.call_hold, isOutGoingCall = true, _isLooping = true)
        }
    }

    /**
     * Plays one raw resource tone, replacing any current one. Playback starts in the prepared
     * callback after prepareAsync; a playback error releases the player.
     */
    private fun startMediaCall(
        resourceID: Int,
        isOutGoingCall: Boolean,
        _isLooping: Boolean = false,
        useSpeaker: Boolean = false
    ) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        if (Build.VERSION.SDK_INT >= 21) {
            val audioAttributes = AudioAttributes.Builder()
            // Outgoing tones use speech and voice-communication attributes, others music and
            // media; before API 21 the matching stream types are set instead.
            if (isOutGoingCall) {
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            } else {
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA)
            }
            getMediaPlayer().setAudioAttributes(audioAttributes.build())
        } else {
            if (isOutGoingCall) {
                getMediaPlayer().setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
            } else {
                getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
        }
        mediaPlayer!!.setVolume(1.0f, 1.0f)
        // Forces the speaker on only when asked and no headset is in.
        if(useSpeaker && !isHeadset){
            audioCallHandler.setSpeaker(useSpeaker)
        }
        // A looping tone runs until stopMediaPlayer or the next tone; a one-shot tone releases the
        // player when done.
        if (_isLooping) {
            mediaPlayer!!.isLooping = true
        } else {
            mediaPlayer!!.isLooping = false
            mediaPlayer!!.setOnCompletionListener {
                stopMediaPlayer()
            }
        }
        mediaPlayer!!.setOnPreparedListener { mediaPlayer ->
            try {
                mediaPlayer.start()
            } catch (e: Exception) {
                Timber.e(" media prepared Exception : " + e.message)
            }
        }
        mediaPlayer!!.setOnErrorListener { _, what, extra ->
            Timber.e("onError$what - $extra")
            stopMediaPlayer()
            false
        }
        // The resource descriptor is closed whether or not setDataSource succeeded.
        val afd: AssetFileDescriptor = context.resources.openRawResourceFd(resourceID)
        try {
            try {
                mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                mediaPlayer!!.prepareAsync()
            } catch (e: Exception) {
                Timber.e(" media  setData Source err : " + e.message)
            }
        } finally {
            try {
                afd.close()
            } catch (e2: Exception) {
                Timber.e("Exception" + e2.message)
            }
        }
    }

    /**
     * Runs on the main dispatcher, so the player stops after this method returns; exceptions are
     * only logged.
     */
    fun stopMediaPlayer() {
        callHandlerScope.launch(appExecutors.mainDispatcher) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer!!.stop()
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            } catch (e: Exception) {
                Timber.e(" stop media Exception: " + e.message)
            }
        }
    }

    /**
     * Creates the player on first use after a release.
     */
    private fun getMediaPlayer(): MediaPlayer {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }
        return mediaPlayer!!
    }

    /**
     * Cancels every coroutine on callHandlerScope; later launches on it do not run.
     */
    fun release() {
        callHandlerScope.cancel()
    }

    val callType: Int
        get() = callTypeRequest

    fun getIsCallout(): Boolean {
        return isCallOutRequest
    }

    /**
     * On returning to the foreground during an accepted call, takes audio focus again and
     * reapplies the chosen speaker route.
     */
    fun appGotoForeground() {
        if(isExistCall()&&currentCallState>= 198) {
            audioCallHandler.requestAudioFocus()
            audioCallHandler.setSpeaker(isEnableSpeaker)
        }
    }

    /**
     * With video on, the camera is turned off and, past the accept stage, the partner told;
     * disableVideoWhenStop remembers it for resumeVideoWhenStart.
     */
    fun pauseVideoWhenStop(){
        if(isExistCall() && isEnableVideoCall){
            if (currentCallState >= 198) {
                Timber.d("JOHND changeVideoEnable false")
                sendMessageEnableVideo(false)
            }
            callRTCHelper?.changeVideoEnable(false)
            disableVideoWhenStop = true
        }
    }

    /**
     * Turns video back on only when it was paused by pauseVideoWhenStop and is still wanted; the
     * flag is cleared in every case.
     */
    fun resumeVideoWhenStart() {
		if (disableVideoWhenStop && isExistCall()) {
			if (isEnableVideoCall) {
				sendMessageEnableVideo(true)
				Timber.d("DAINV changeVideoEnable true")
				callRTCHelper?.changeVideoEnable(true)
			}
		}
		disableVideoWhenStop = false
	}

	/**
	 * Restarts the camera and clears the error flag; the partner is told video is on only when
	 * recordLogError is true and video is on.
	 */
	fun checkRestartCamera(recordLogError: Boolean = false) {
		callRTCHelper?.restartCamera()
		if (isEnableVideoCall) {
			if (recordLogError) {
				sendMessageEnableVideo(true)
			}
		}
		isHasErrorCamera = false
	}

	/**
	 * Called on conversation changes after handleIncomingCall registered this instance. Only a
	 * change to the current call's conversation during a live call is taken: the stored
	 * conversation is replaced, then the notification and listeners are refreshed.
	 */
	override fun invoke(conversation: Conversation, phone: PhoneNumber) {
		val statusOnCall = isExistCall()
		if (statusOnCall && conversationCall != null && conversationCall?.conversationKey == conversation.conversationKey) {
			conversationCall = conversation
			SDKNotificationListenerManager.notifyCall(
				conversation, currentCallState, callTypeRequest
			)
			listCallStateListener?.forEach { callStateListener ->
				conversationCall?.let { callStateListener.getConversationCompleted(it) }
			}
		}
	}

	/**
	 * Re-posts the call notification with the current state; the argument is not read.
	 */
	fun cancelHeadsUp(set: Boolean) {
		if (conversationCall != null)
			SDKNotificationListenerManager.notifyCall(
				conversationCall!!,
				currentCallState,
				callTypeRequest
			)
	}

	/**
	 * Removes the missed-call notification and the current call notification, then posts the call
	 * notification again from the current state.
	 */
	fun cancelHeadsUpWithoutForeground() {
		if (conversationCall != null) {
			CallNotificationManager.getInstance(context)
				.cancelMissCall(conversationCall!!)
			CallNotificationManager.getInstance(context).cancel()
			CallNotificationManager.getInstance(context)
				.notifyCall(conversationCall!!, currentCallState, callTypeRequest)
		}
	}

	fun cancelNotificationMissCall() {
		if (conversationCall != null) {
			CallNotificationManager.getInstance(context)
				.cancelMissCall(conversationCall!!)
		}
	}

	fun cancelNormalNotification() {
		CallNotificationManager.getInstance(context).cancel()
	}

	/**
	 * Runs on appExecutors.dispatcher. During a live call the fake call is rejected with action
	 * "0". Otherwise delivery is confirmed and the fake-call fields are stored; isExistCall is
	 * true before the main-dispatcher step rings (180), starts the service, arms the 60 s time-out
	 * and opens the fake-call screen.
	 */
	fun processFakeIncoming(messagePacket: ReengMessagePacket) {
		getCallHandlerScope().launch(getAppExecutors().dispatcher) {
			if (isExistCall()) {
				sendMessageFakeCall("0")
				return@launch
			}
			val callerName = messagePacket.from.split("@")[0]
			getXmppManager().sendConfirmDeliveryMessage(
				messagePacket.packetID, callerName, null, 2
			)
			fakeCallSession = messagePacket.fakeCallId
			fakeCallAvatar = messagePacket.fakeCallAvatar
			fakeCallAudioUrl = messagePacket.fakeCallAudio
			fakeCallName = messagePacket.fakeCallName
			fakeCallAction = messagePacket.fakeCallAction
			fakeCallFrom = callerName
			setFakeCall(true)
			timeCallConnected = 0L
			// The service start and the timeout are moved to the main dispatcher; the call rings
			// (180) on the fake-call screen.
			launch(getAppExecutors().mainDispatcher) {
				currentCallState = 180
				startService(context)
				timeOutFakeCall()
				FakeCallActivity.startIncomingCall(context)
			}
		}
	}

	/**
	 * After 60 000 ms, if a call still exists, listeners are told it ended, the fake flag is
	 * cleared, action "0" is sent and the fake-call notification removed. handleAcceptFakeCall and
	 * handleEndFakeCall cancel it through stopTimerTimeOut.
	 */
	internal fun timeOutFakeCall() {
		if (timer == null) timer = Timer()
		val task = object : TimerTask() {
			override fun run() {
				Timber.e("time out fake call ")
				if (!isExistCall()) return
				listCallStateListener?.forEach { it.endCall(false) }
				setFakeCall(false)
				getCallHandlerScope().launch(getAppExecutors().dispatcher) {
					sendMessageFakeCall("0")
					CallNotificationManager.getInstance(context).cancelFakeNotification()
				}
			}
		}
		timer?.let {
			it.schedule(task, 60 * 1000)
		}
	}

	/**
	 * Answer: the time-out is cancelled, the duration timer runs from now, the ringtone gives way
	 * to the fake-call audio, the state becomes 200 and action "1" is sent.
	 */
	fun handleAcceptFakeCall() {
		stopTimerTimeOut()
		timeCallConnected = TimerHelper.getCurrentTime()
		startTimeCall()
		stopMediaPlayer()
		audioCallHandler.stopRingTone()
		runAudioFakeCall()
		currentCallState = 200
		CallNotificationManager.getInstance(context).notifyFakeCall()
		getCallHandlerScope().launch(getAppExecutors().dispatcher) {
			sendMessageFakeCall("1")
		}
	}

	/**
	 * Sends "2" if the duration timer ran, else "0", before clearing the fields
	 * sendMessageFakeCall reads. Only the fake-call state is reset; the regular call state is left
	 * alone.
	 */
	fun handleEndFakeCall() {
		stopTimerTimeOut()
		stopMediaPlayer()
		stopTimeCall()
		startRingEndCall()
		audioCallHandler.stopRingTone()
		if (timeDurationCall > 0) {
			sendMessageFakeCall("2")
		} else {
			sendMessageFakeCall("0")
		}
		CallNotificationManager.getInstance(context).cancelFakeNotification()
		isFakeCall = false
		fakeCallAudioUrl = null
		fakeCallSession = null
		fakeCallAction = null
		fakeCallName = null
		fakeCallAvatar = null
		fakeCallFrom = null
		currentCallState = -1
		timeCallConnected = 0
		timeDurationCall = 0
	}

	/**
	 * Streams the fake-call audio from its URL, looping, with voice-communication attributes and
	 * the stored speaker choice; nothing plays without a URL.
	 */
	private fun runAudioFakeCall() {
		val audioUrl = fakeCallAudioUrl ?: return

		if (Build.VERSION.SDK_INT >= 21) {
			val audioAttributes = AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.build()
			getMediaPlayer().setAudioAttributes(audioAttributes)
		} else {
			@Suppress("DEPRECATION")
			getMediaPlayer().setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
		}
		audioCallHandler.setSpeaker(isEnableSpeaker)
		mediaPlayer?.apply {
			isLooping = true
			setOnCompletionListener {
				Timber.d("run audio completed")
			}
			setOnPreparedListener { mediaPlayer ->
				try {
					mediaPlayer.start()
				} catch (e: Exception) {
					Timber.e(" media prepared Exception : " + e.message)
				}
			}
			setOnErrorListener { _, what, extra ->
				Timber.e("onError" + what + " - " + extra)
				stopMediaPlayer()
				false
			}
			try {
				setDataSource(audioUrl)
				prepareAsync()
			} catch (e: Exception) {
				Timber.e(" media  setData Source err : " + e.message)
			}
		}
	}

	/**
	 * Sends nothing unless fakeCallName is set; fakeCallFrom must then be set too. The action goes
	 * in fileName and the session in fileId of a FAKE_CALL message.
	 */
	fun sendMessageFakeCall(action: String) {
		val fakeCallName = fakeCallName
		if (fakeCallName != null) {
			val fakeCallFrom = fakeCallFrom!!
			val currentTime = TimerHelper.getCurrentTime()
			val packetId = GenPacketIDHelper.getInstance().genPacketId(
				ReengMessagePacket.Type.offical.toString(),
				ReengMessagePacket.SubType.fake_call.toString()
			)
			val message = Message(fakeCallName, fakeCallFrom, currentTime, packetId)
			message.messageType = Message.FAKE_CALL
			message.senderAvatar = fakeCallAvatar
			message.directLink = fakeCallAudioUrl
			message.fileId = fakeCallSession
			message.fileName = action
			getMessageHandler().sendMessagePacket(message, Conversation(2))
		}
	}

	/**
	 * On Android 12 (API 31) and later, a callee while the app is in the background only gets the
	 * call notification, and isStartService stays false, so checkStartCallService can start the
	 * service later from an activity. Every other case starts the foreground service now.
	 */
	internal fun startService(context: Context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isCaller() && !AppLifeCycleManager.getInstance().isForeground) {
			if (conversationCall != null) {
				CallNotificationManager.getInstance(this.context)
					.notifyCall(conversationCall!!, currentCallState, callTypeRequest)
			}
		} else {
			ContextCompat.startForegroundService(
				context,
				Intent(this.context, SDKCallService::class.java)
			)
			isStartService = true
		}
	}

	private fun stopService() {
		context.stopService(Intent(context, SDKCallService::class.java))
	}

	/**
	 * Same as updateNotificationCall, but passes true as the last argument of notifyCall.
	 */
	fun forceShowHeadsUp(set: Boolean) {
		if (conversationCall != null)
			SDKNotificationListenerManager.notifyCall(
				conversationCall!!,
				currentCallState,
				callTypeRequest,
				true
			)
	}

	fun updateNotificationCall() {
		if (conversationCall != null)
			SDKNotificationListenerManager.notifyCall(
				conversationCall!!,
				currentCallState,
				callTypeRequest,
				false
			)
	}

	/**
	 * Starts the foreground service from an activity at most once per call; resetCall clears the
	 * flag.
	 */
	fun checkStartCallService(activity: FragmentActivity) {
		if (!isStartService) {
			ContextCompat.startForegroundService(activity, Intent(context, SDKCallService::class.java))
			isStartService = true
		}
	}

	// Time left to show an incoming call, out of a 60 second window
	private fun getTimeOutIncomingCall(startTime: Long, currentTime: Long): Long {
		val TIME_TOTAL_SHOW_INCOMING_CALL = (60 * 1000).toLong()
		var timeOut = TIME_TOTAL_SHOW_INCOMING_CALL
		// Missing or reversed times leave the full window. Example: sent at 1000, received at
		// 11000 leaves 60000 - 10000 = 50000 ms; a gap over 60000 leaves 0, which handleReceiveSdp
		// records as missed.
		if (startTime > 0 && currentTime > 0) {
			val deltaTime = currentTime - startTime
			if (deltaTime > 0) {
				timeOut = if (deltaTime > TIME_TOTAL_SHOW_INCOMING_CALL) 0
				else TIME_TOTAL_SHOW_INCOMING_CALL - deltaTime
			}
		}
		return timeOut
	}

	fun releaseSurface(stream: StringeeStream?) {}

    /**
     * Property form of isExistCall(), for callers that read it as a value.
     */
    @get:JvmName("isExistCallValue")
    val isExistCall: Boolean
        get() = isExistCall()

    fun getCurrentCallState(): Int = currentCallState

    fun setCurrentCallState(state: Int) {
        currentCallState = state
    }

    fun getFakeCallName(): String? = fakeCallName

    fun getFakeCallAvatar(): String? = fakeCallAvatar

    fun getFakeCallFrom(): String? = fakeCallFrom

    fun getCallHandlerScope(): CoroutineScope = callHandlerScope

    fun getAppExecutors(): AppExecutors = appExecutors

    fun getXmppManager(): XMPPManager = xmppManager

    fun getConversationHandler(): ConversationHandler = conversationHandler

    fun getMessageHandler(): MessageHandlerImp = messageHandler

    /**
     * Messages of handleTimerCall, on the main looper: the call timer ticks every second from
     * the connect time, the zero-bandwidth rule ends the call, and a reconnect plays the hold tone.
     */
    private fun handleTimerMessage(what: Int): Boolean {
        when (what) {
            WHAT_TIME_CALL -> {
                // Example: connected at 10000 and now 75000 gives 65000 ms. The next tick is
                // queued 1000 ms later, until stopTimeCall removes it.
                timeDurationCall = TimerHelper.getCurrentTime() - timeCallConnected
                notifyTimeCall()
                handleTimerCall.sendEmptyMessageDelayed(WHAT_TIME_CALL, 1000)
            }
            // Scheduled by callConnectStateChange for a lasting 203 state.
            WHAT_END_CALL -> handleEndCall(false)
            WHAT_START_RECONNECT -> startMediaTryReconnect()
            else -> return false
        }
        return true
    }

    /**
     * The caller's init-call request: the IQ answer brings the ICE servers and codecs that start
     * WebRTC (see sendIQInitCall and startCall).
     */
    internal fun startCallTask() {
        sendIQInitCall()
    }

    /**
     * Nobody answered within the time-out: the partner is told, then the call ends here.
     */
    private fun onTimeOutCallConnect() {
        // The partner gets a timeOut call message before the local end in timeOutCallTask.
        sendCallMessage(CallError.timeOut, conversationCall, null)
        timeOutCallTask()
    }

    private fun insertCallLog(logCall: LogCallModel, isVideoCall: Boolean) {
        MochaSDKManager.getInstance().notifyFinishedCall(logCall, isVideoCall)
    }

    /**
     * sendMessageFakeCall is passed "0", "1" and "2", the values of ACTION_REJECT, ACTION_ANSWER
     * and ACTION_END_CALL.
     */
    companion object {
        const val ACTION_REJECT = "0"
        const val ACTION_ANSWER = "1"
        const val ACTION_END_CALL = "2"
        const val ACTION_END_AUDIO = "3"
        const val ACTION_TIME_OUT = "4"
        const val CALL_TYPE = "com.jalrolix.mocha.call.type"
        const val IS_VIDEO_CALL_KEY = "is_video_call"
        const val NUMBER_PARTNER_KEY = "number_partner"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CallHandler? = null

		fun getInstance(context: Context): CallHandler =
			instance ?: synchronized(this) {
				instance ?: CallHandler(context).also {
					Timber.d("thread id = ${Thread.currentThread().id}")
					instance = it
				}
			}

        private const val TIME_OUT_CALL: Long = 60000
        /**
         * Message codes of handleTimerCall; xmppConnectStateChange and callConnectStateChange use
         * 94 and 96 as plain numbers.
         */
        private const val WHAT_START_RECONNECT = 94
        private const val WHAT_TIME_CALL = 95
        private const val WHAT_END_CALL = 96
    }
}
