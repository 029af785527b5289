package com.jalrolix.core.handler.call

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.service.SDKCallService
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.stringee.StringeeStream
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber

class CallHandler private constructor(context: Context):
	CallRTCHelper.CallRTCListener, (Conversation, PhoneNumber) -> Unit {
	
	/**
	 * Only the application context is kept, so the singleton does not hold on to an activity.
	 */
	internal val context: Context = context.applicationContext
	internal var callTypeRequest: Int = -1

	internal lateinit var audioCallHandler: AudioHandler

	private var conversationCall: Conversation? = null
	private var currentCallState: Int = -1
	private var callRTCHelper: CallRTCHelper? = null
	internal var listCallStateListener: MutableList<CallStateListener>? = null
	private var isCaller = false
	internal var timeCallConnected: Long = 0L
	internal var timeDurationCall: Long = 0L

	private var isEnableSpeaker = false
	internal var isEnableVideoCall = false
	private var disableVideoWhenStop = false
	private var isHasErrorCamera = false

	private var isStartService = false
	private var mediaPlayer: MediaPlayer? = null
	private var isFakeCall = false
	private var fakeCallAudioUrl: String? = null
	private var fakeCallSession: String? = null
	private var fakeCallAvatar: String? = null
	private var fakeCallFrom: String? = null
	private var fakeCallName: String? = null
	private var fakeCallAction: String? = null
	private var timer: Timer? = null

	companion object {
		@SuppressLint("StaticFieldLeak")
		@Volatile
		private var instance: CallHandler? = null

		/**
		 * Double-checked locking: the volatile read skips the lock once created, and the second
		 * check inside the lock stops two threads each building an instance.
		 */
		fun getInstance(context: Context): CallHandler =
			instance ?: synchronized(this) {
				instance ?: CallHandler(context).also {
					Timber.d("thread id = ${Thread.currentThread().id}")
					instance = it
				}
			}
	}

    fun resumeVideoWhenStart() {
		if (disableVideoWhenStop && isExistCall()) {
			if (isEnableVideoCall) {
				sendMessageEnableVideo(true)
				Timber.d("DAINV changeVideoEnable true")
				callRTCHelper?.changeVideoEnable(true)
			}
		}
		// Cleared in every case, so a resume applies at most once per stop.
		disableVideoWhenStop = false
	}

	fun checkRestartCamera(recordLogError: Boolean = false) {
		callRTCHelper?.restartCamera()
		if (isEnableVideoCall) {
			if (recordLogError) {
				sendMessageEnableVideo(true)
			}
		}
		isHasErrorCamera = false
	}

	override fun invoke(conversation: Conversation, phone: PhoneNumber) {
		val statusOnCall = isExistCall()
		// Only the conversation of the call in progress is refreshed, so later notifications and
		// listeners get the updated data.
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

	fun cancelHeadsUp(set: Boolean) {
		if (conversationCall != null)
			SDKNotificationListenerManager.notifyCall(
				conversationCall!!,
				currentCallState,
				callTypeRequest
			)
	}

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

	fun processFakeIncoming(messagePacket: ReengMessagePacket) {
		getCallHandlerScope().launch(getAppExecutors().dispatcher) {
			// A fake call arriving during another call is answered with action "0" and never
			// shown.
			if (isExistCall()) {
				sendMessageFakeCall("0")
				return@launch
			}
			// Text before the first "@"; without an "@" the whole sender is used.
			val callerName = messagePacket.from.split("@")[0]
			getXmppManager().sendConfirmDeliveryMessage(
				messagePacket.packetID, callerName, null, 2
			)
			setFakeCallSession(messagePacket.fakeCallId)
			setFakeCallAvatar(messagePacket.fakeCallAvatar)
			setFakeCallAudioUrl(messagePacket.fakeCallAudio)
			setFakeCallName(messagePacket.fakeCallName)
			setFakeCallAction(messagePacket.fakeCallAction)
			setFakeCallFrom(callerName)
			setFakeCall(true)
			timeCallConnected = 0L
			// The service start and the timeout are moved to the main dispatcher.
			launch(getAppExecutors().mainDispatcher) {
				startService(context)
				timeOutFakeCall()
			}
		}
	}

	internal fun timeOutFakeCall() {
		// One Timer is reused for every timeout, and each task fires once, 60 s later.
		if (timer == null) timer = Timer()
		val task = object : TimerTask() {
			override fun run() {
				Timber.e("time out fake call ")
				// The task runs on the Timer's thread, so it does nothing if the call has already
				// gone, and it moves the message send onto the dispatcher.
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

	fun handleEndFakeCall() {
		stopMediaPlayer()
		stopTimeCall()
		startRingEndCall()
		audioCallHandler.stopRingTone()
		// "2" is sent only if some call time was counted, otherwise "0". This must run before the
		// fields below are cleared, since the message is built from them.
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
	}

	private fun runAudioFakeCall() {
		// Without an audio URL nothing is played.
		val audioUrl = fakeCallAudioUrl ?: return

		if (Build.VERSION.SDK_INT >= 21) {
			val aa = AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.build()
			getMediaPlayer().setAudioAttributes(aa)
		} else {
			@Suppress("DEPRECATION")
			getMediaPlayer().setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
		}
		audioCallHandler.setSpeaker(isEnableSpeaker)
		mediaPlayer?.apply {
			// Looping replays the audio until the call is ended.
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
				// Returning false makes MediaPlayer also call the completion listener.
				false
			}
			// A bad source is logged, not rethrown, so accepting still goes ahead without audio.
			try {
				setDataSource(audioUrl)
				prepareAsync()
			} catch (e: Exception) {
				Timber.e(" media  setData Source err : " + e.message)
			}
		}
	}

	fun sendMessageFakeCall(action: String) {
		val fakeCallName = fakeCallName
		// Once the fake call fields are cleared this is a no-op. The sender is set together with
		// the name, so the non-null assertion holds while the name is set.
		if (fakeCallName != null) {
			val fakeCallFrom = fakeCallFrom!!
			val currentTime = TimerHelper.getCurrentTime()
			val packetId = GenPacketIDHelper.getInstance().genPacketId(
				ReengMessagePacket.Type.offical.toString(),
				ReengMessagePacket.SubType.fake_call.toString()
			)
			val message = Message(fakeCallName, fakeCallFrom, currentTime, packetId)
			message.messageType = 14
			message.senderAvatar = fakeCallAvatar
			message.directLink = fakeCallAudioUrl
			message.fileId = fakeCallSession
			message.fileName = action
			getMessageHandler().sendMessagePacket(message, Conversation(2))
		}
	}

	internal fun startService(context: Context) {
		// From Android 12 a callee in the background gets only a notification instead of a
		// foreground service start, and isStartService stays false so checkStartCallService can
		// start it later.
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
		if (startTime > 0 && currentTime > 0) {
			val deltaTime = currentTime - startTime
			if (deltaTime > 0) {
				// Example: start 1000 and now 21000 give a delta of 20000, leaving 40000 ms. Past
				// 60000 it is 0. A zero start or time, or a clock that moved backwards, gives the
				// full 60000.
				timeOut = if (deltaTime > TIME_TOTAL_SHOW_INCOMING_CALL) 0
				else TIME_TOTAL_SHOW_INCOMING_CALL - deltaTime
			}
		}
		return timeOut
	}

	fun releaseSurface(stream: StringeeStream) {}
}
