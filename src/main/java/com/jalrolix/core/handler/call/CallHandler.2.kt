package com.jalrolix.core.handler.call

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.core.xmpp.XMPPState
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.util.TimerHelper
import java.util.ArrayList
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.model.IceServer
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.IQCall
import org.jivesoftware.smack.packet.ReengCallPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber

/**
 * One shared instance per process. getInstance keeps the context from the first call and ignores
 * later ones, with double-checked creation under the companion lock.
 */
class CallHandler private constructor(private val context: Context) : CallRTCHelper.CallRTCListener, Function2<Any, Any, Any> {
    companion object {
        private var instance: CallHandler? = null

        fun getInstance(context: Context): CallHandler {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = CallHandler(context)
                        Timber.d("thread id = " + Thread.currentThread().id)
                    }
                }
            }
            return instance!!
        }
    }

    private var callInitParam: CallInitParam? = null

    private var isEnableSpeaker = false
    private var isAnswerCall = false

    private var isCallOutRequest = false

    private var isEnableVideoCall = false

    private var isHeadset: Boolean = false

    private var isInitCallCompleted = false
    private var isStartedCall = false
    private var isSendAnswerCallSuccess = false
    private var isPartnerEnableVideoCall = false
    private var isRecentRestartICE = false
    private var isVideoRequest = false
    private var namePartnerRequest: String? = null
    private var numberPartnerRequest: String? = null
    private var timeStampDisconnect: Long = 0
    private var timeStartCurrentCall: Long = 0
    private var currentCallState: Int = 0

    // fake call
    var fakeCallSession: String? = ""
    var fakeCallAction: String? = ""
    var fakeCallName: String? = ""
    var fakeCallAudioUrl: String? = ""
    private val handleTimerCall: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val callMessageMapping: CallMessageMapping by lazy {
        CallMessageMapping()
    }

    private var callTypeRequest = 0
    /**
     * Null when no account is loaded, which makes startCallAfterCheckPermission end the call.
     */
    private val myJidNumber: String?
        get() {
            val account = reengAccountHandler.reengAccount
            return if (account != null) account.number else null
        }

    private var sendCallDataQueue: LinkedList<CallData>? = LinkedList<CallData>()
    private var audioCallHandler: AudioHandler
    var callRTCHelper: CallRTCHelper? = null
        private set
    private var listCallStateListener: MutableList<CallStateListener>?=null
    var conversationCall: Conversation? = null

    private var isEnableAudio: Boolean = false

    private fun onXmppStateChanged(state: XMPPState) {
        xmppConnectStateChange(state)
    }

    private fun onConnectInternetChanged(isConnect: Boolean) {
        listCallStateListener?.forEach { callStateListener ->
            callStateListener.onChangeConnectInternet(isConnect)
        }
    }

    private fun xmppConnectStateChange(state: XMPPState) {
        if (state.state == XMPPState.State.CONNECTED) {
            // Both pending timer messages are dropped from the main looper as soon as the
            // connection comes back, before any resend below runs.
            handleTimerCall.removeMessages(96)
            handleTimerCall.removeMessages(94)
            // ICE is force-restarted at most once per call here: it needs an earlier disconnect,
            // restart enabled and timeRestartBw of zero or more, and isRecentRestartICE blocks
            // repeats. The flag is set even when callRTCHelper is null.
            if (timeStampDisconnect > 0 && callInitParam != null
                && !isRecentRestartICE && callInitParam!!.isEnableRestartICE && callInitParam!!.timeRestartBw >= 0
            ) {
                if (callRTCHelper != null) {
                    callRTCHelper!!.setRestartReason(ReengCallPacket.RestartReason.BW_0)
                    callRTCHelper!!.forceRestartICE()
                }
                isRecentRestartICE = true
            }

            // An answer the partner never confirmed is sent again once the connection is back.
            if (isAnswerCall && !isSendAnswerCallSuccess) {
                sendMessageCallAccept()
            }
            // Drains the queue oldest first under its own lock. Each item is removed before it is
            // sent, and the call-out or normal path is chosen from the current callInitParam for
            // every item.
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
            // On disconnect the queued call data is discarded, so it is never sent after a later
            // reconnect.
            if (!sendCallDataQueue!!.isEmpty())
                sendCallDataQueue!!.clear()
        }
    }

    fun startCallAfterCheckPermission() {
        // Without both numbers, listeners get endCall(false), the call notification is cancelled,
        // and isStartedCall stays false.
        if (numberPartnerRequest == null || myJidNumber == null) {
            listCallStateListener?.forEach { callStateListener ->
                callStateListener.endCall(false)
            }
            CallNotificationManager.getInstance(context).cancel()
            return
        }
        isStartedCall = true
        callHandlerScope.launch(appExecutors.dispatcher){
            // The packet id is made before the conversation lookup. It is only used for the
            // mapping below, and only for calls that are not call-out.
            val iqId: String = GenPacketIDHelper.getInstance().genPacketId(
                ReengMessagePacket.Type.chat.toString(),
                ReengMessagePacket.SubType.call_rtc_2.toString()
            )
            if (conversationCall == null) {
                Timber.d("findOrCreateConversationByNumber: startCallAfterCheckPermission")
                // The database lookup runs on the background dispatcher. The phone-number list
                // refresh is posted to Main afterwards.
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
                sendIQInitCall()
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
     * The request fields are stored before the coroutine starts because
     * startCallAfterCheckPermission reads them later. A non-empty name becomes the group name only
     * when the conversation is found or created here.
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
                startCallAfterCheckPermission()
            })
        }
    }
    private fun initCall(numberPartner: String?,numberCaller: String?,numberCallee: String?,callSession:String?,callType: Int,isCallOut: Boolean,isPartnerEnableVideoCall: Boolean) {
        timeStartCurrentCall = TimerHelper.getCurrentTime()
        // Start time and state are recorded before the parameters are copied, even when
        // callInitParam is null.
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
        // The speaker turns on only for a video call with no headset. It is set before
        // audioCallHandler.startCall so the new value is passed in.
        setEnableSpeaker(isPartnerEnableVideoCall && !isHeadset)
        this.isPartnerEnableVideoCall = isPartnerEnableVideoCall
        audioCallHandler.startCall(isEnableSpeaker, isEnableAudio)
        isInitCallCompleted = true

        // Video stays off for every call type except 1, whatever the partner requested.
        if (callType == 1)
            isEnableVideoCall = isPartnerEnableVideoCall
        else
            isEnableVideoCall = false
    }
    private fun sendIQInitCall() {
       callInitParam?.let { param ->
           val ns =  if (configHandler.isEnableFCallViaFS && !param.isCallOut && !param.isVideoCall) "mocha:iq:initcallv2" else if (param.isCallOut) "mocha:iq:initcallout" else "mocha:iq:initcall"
           val iqCall = IQCall(ns).apply {
               type = IQ.Type.GET
               callSession = param.callSession
               // The packet id reuses the call session, so the response is matched by session.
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
               // If the conversation's number has no operator, it is looked up by conversation
               // key, with an empty key when there is no conversation.
               toOpr = conversationCall?.phoneNumber?.operator ?: contactHandler.findPhoneNumberByPhone(conversationCall?.conversationKey ?: "")?.operator
               fromOpr = configHandler.operator
           }
           callHandlerScope.launch(appExecutors.dispatcher) {
               try {
                   // This waits for the reply, so it runs on the background dispatcher, not Main.
                   val iqResult = xmppManager.sendPacketThenWaitingResponse(iqCall, false) as IQCall?
                   if (iqResult != null && iqResult.type == IQ.Type.RESULT) {
                       // An empty error code or "200" counts as success. Any other code is only
                       // logged, and the call is not started.
                       if (!TextUtils.isEmpty(iqResult.errorCode) && "200" != iqResult.errorCode) {
                           if ("401" == iqResult.errorCode) {
                               Timber.e("init call error: 401")
                           } else if ("404" == iqResult.errorCode) {
                               Timber.e("init call error: 404")
                           } else {
                               Timber.e("init call error: unknown")
                           }
                       } else {
                           // The IQ result is stored on the parameters before startCall reads the
                           // ICE servers and codecs.
                           param.callInitIQResult = iqResult
                           this@CallHandler.startCall(
                               iqResult.iceServers,
                               iqResult.codecPrefs,
                               iqResult.codecVideoPrefs
                           )
                       }
                   } else {
                       Timber.e("init call fail")
                   }
               } catch (e: XMPPException) {
                   // An XMPPException is only printed, and no listener is told.
                   e.printStackTrace()
               }
           }
       }
    }
    /**
     * Call-out calls ring first only when fcallviafs is 1, then send the start message. Other
     * calls go to callRTCHelper and do nothing if it is null.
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


}
