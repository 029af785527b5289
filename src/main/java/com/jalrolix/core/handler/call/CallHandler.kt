package com.jalrolix.core.handler.call

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.stringee.StringeeStream

import io.reactivex.disposables.Disposable

import java.util.LinkedList
import java.util.Timer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallPacket

import timber.log.Timber

/**
 * Process-wide singleton that holds the state of the single active call. It listens for WebRTC
 * events and can also be invoked as a (Conversation, PhoneNumber) callback.
 */
class CallHandler private constructor(
    private val context: Context,
) : CallRTCHelper.CallRTCListener, (Conversation, PhoneNumber) -> Unit {
    /**
     * Exceptions from coroutines in callHandlerScope are logged instead of crashing the process.
     */
    private val handlerException =
        CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    internal val appExecutors: AppExecutors by lazy { AppExecutors() }

    internal val callHandlerScope by lazy {
        // SupervisorJob keeps one failing child from cancelling the other jobs in this scope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO + handlerException)
    }

    internal val reengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }

    internal val xmppManager: XMPPManager by lazy {
        XMPPManager.getInstance(context)
    }

    private val messageHandler by lazy {
        MessageHandlerImp.getInstance(context)
    }

    internal val conversationHandler by lazy {
        ConversationHandler.getInstance(context)
    }

    private val mochaDatabase by lazy {
        MochaSDKDB.getInstance(context)
    }

    private val configHandler by lazy {
        ConfigHandler.getInstance(context)
    }

    private val contactHandler by lazy {
        ContactHandler.getInstance(context)
    }

    var callInitParam: CallInitParam? = null
    private var conversationCall: Conversation? = null
    private var isCaller = false
    var isInitCallCompleted = false
        private set
    var isSendAnswerCallSuccess = false
        private set
    var isAcceptCall = false
        private set
    var isAnswerCall = false
        private set
    private var isFakeCall = false

    private var isStartedCall = false
        private set

    var isCallOutRequest = false

    var isExistCallGSM = false
    private var isPartnerRequestingVideoCall = false
    private var isPartnerEnableVideoCall = false
    private var isOnlyAudio = false
    private var isEnableAudio = false
    private var isFrontCamera = true
    private var isVideoRequest = false
    private var isRequestingVideoCall = false
    private var isCalleeBusy = false

    var disableVideoWhenStop = false
        private set
    var isShowingHeadsUp = false
    var currentCallState = -1
    private val handleTimerCall by lazy {
        // Bound to the main looper, so timer and reconnect messages always run on the UI thread.
        Handler(Looper.getMainLooper())
    }

    private var countTimeDisconnect = 0
    private var timeStartCurrentCall: Long = 0
    private var timeStampDisconnect: Long = 0
    var timeCallConnected: Long = 0
    private var timer: Timer? = null
    internal val callMessageMapping by lazy { CallMessageMapping(configHandler, reengAccountHandler) }
    private var sendCallDataQueue: LinkedList<CallData> = LinkedList()
    var numberPartnerRequest: String? = null
    private var namePartnerRequest: String? = null
    var callTypeRequest = 1
    var timeDurationCall: Long = 0
    private var disposableNotifyTimeCall: Disposable? = null
    var audioCallHandler: AudioHandler = AudioHandler(context)
    private var isEnableSpeaker = false
    private var mediaPlayer: MediaPlayer? = null
    private var isHeadset = false
    var isHasErrorCamera = false
        private set
    private var isStartService = false
    private var listPackIdReceiveSession: List<String>? = null

    var fakeCallSession: String? = null

    var fakeCallName: String? = null
        private set

    var fakeCallAvatar: String? = null

    var fakeCallFrom: String? = null

    var fakeCallAudioUrl: String? = null

    var fakeCallAction: String? = null

    var isEnableVideoCall = false

    private var localStream: StringeeStream? = null

    private var remoteStream: StringeeStream? = null

    private var isInitWebRTCSuccess = false

    var callRTCHelper: CallRTCHelper = CallRTCHelper(context)
        private set

    private var isRecentRestartICE = false
    private var streamAddedListener: StreamAddedListener? = null

    var inComingCallData: CallData? = null

    var listCallStateListener: MutableList<CallStateListener> = ArrayList()
    init {
        callRTCHelper.setCallRTCListener(this)
        // These subscriptions are made once, at construction, and last as long as the singleton.
        xmppManager.xmppStateMutableObservable.subscribe(::initLambda1)
        AppLifeCycleManager.getInstance().registerAppLifeCycle {
           // Only the move to foreground triggers work; going to background is ignored.
           if (it){
               appGotoForeground()
           }
        }
        NetworkStateHelper.getInstance(context).connectedObservable.subscribe(::initLambda3)
        // Fresh state defaults to audio enabled and this side acting as caller until a call sets
        // otherwise.
        isEnableAudio = true
        isCaller = true

        // Headset state is read once here; later plug events must update isHeadset elsewhere.
        isHeadset = audioCallHandler.isHeadsetNew

    }

    /**
     * The delivery receipt goes out before the duplicate check, so a resent packet is acknowledged
     * again but never processed twice.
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
        // A sender other than the current call's partner still gets a conversation found or
        // created here. The result is not used by this path.
        if (number != conversationCall?.conversationKey) {
            conversationHandler.findOrCreateConversationAndSavePhoneNumber(number, number)
            Timber.d("findOrCreateConversationByNumber: processIncomingCallMessage")
        }
        // Call-out packets act only while a call exists and only for the active call session.
        // Anything else is dropped after the receipt.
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
     * Handles an incoming call packet. Branch order decides the meaning: SDP, then candidate
     * removal, then local SDP, then any packet without an error code as a candidate. Only packets
     * that carry an error code for the current session change call state.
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
            // A sender like "@host" yields an empty number. That packet is dropped after its
            // receipt has been sent.
            if (TextUtils.isEmpty(number)) {
                return
            }
            val conversationCall = this.conversationCall
            val conversation: Conversation =
                if (number == conversationCall?.conversationKey) {
                    // This cannot be null here, since a null conversation gives a null key, which
                    // never equals a non-null number.
                    this.conversationCall!!
                } else {
                    val found = conversationHandler.findOrCreateConversationAndSavePhoneNumber(number, number)
                    Timber.d("findOrCreateConversationByNumber: processIncomingCallMessage")
                    found
                }
            // Sender name and avatar are stored only when the packet carries a stranger poster
            // name.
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
                    ReengCallPacket.CallError.busyCall -> {
                        Timber.i("partner busy")
                        // The flag passed to endCallEvent separates a busy partner (true) from a
                        // partner hang-up (false).
                        endCallEvent(true)
                    }
                    ReengCallPacket.CallError.connected -> {
                        Timber.i("partner accept call")
                        handleAcceptCall(receivedPacket.isOnlyAudio())
                    }
                    ReengCallPacket.CallError.reconnect -> Timber.i("call reconnect")
                    ReengCallPacket.CallError.timeOut -> {
                        Timber.i("call time out")
                        handleTimeoutEventReceive(number, receivedPacket.timeSend, receivedPacket.isVideoCall(), false)
                    }
                    ReengCallPacket.CallError.endCall -> {
                        Timber.i(" partner end call")
                        endCallEvent(false)
                    }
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

    companion object {
        /**
         * Action codes are strings, "0" to "4", so they must be compared as strings.
         */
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

        /**
         * Once an instance exists, the context argument is ignored. The first context given is
         * kept for the life of the singleton.
         */
        fun getInstance(context: Context): CallHandler {
            var handler = instance
            if (handler == null) {
                synchronized(this) {
                    handler = CallHandler(context)
                    Timber.d("thread id = ${Thread.currentThread().id}")
                    instance = handler
                }
            }
            return handler!!
        }

        /**
         * 60000 ms, which is 60 seconds.
         */
        private const val TIME_OUT_CALL: Long = 60000
        /**
         * These are message codes for handleTimerCall and must stay distinct from each other.
         */
        private const val WHAT_START_RECONNECT = 94
        private const val WHAT_TIME_CALL = 95
        private const val WHAT_END_CALL = 96
    }
}
