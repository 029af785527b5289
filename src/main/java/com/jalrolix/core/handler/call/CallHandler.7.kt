package com.jalrolix.core.handler.call

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.jalrolix.core.model.CallInitParam
import com.jalrolix.mochasdknew.R
import com.jalrolix.stringee.StringeeStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.vtm.VideoSink
import timber.log.Timber

class CallHandler(private val context: Context) : CallRTCHelper.CallRTCListener {
    @JvmField
    var isEnableVideoCall: Boolean = false
    private var isCallOutRequest: Boolean = false
    private var callTypeRequest: Int = 0
    private var isEnableAudio: Boolean = false
    private var isEnableSpeaker: Boolean = false
    private var isHeadset: Boolean = false
    private var isRequestingVideoCall: Boolean = false
    private var isPartnerRequestingVideoCall: Boolean = false
    private var isPartnerEnableVideoCall: Boolean = false
    private var isHasErrorCamera: Boolean = false
    private var isCalleeBusy: Boolean = false
    private var isCaller: Boolean = false
    private var currentCallState: Int = 0
    private var callInitParam: CallInitParam? = null
    private var callRTCHelper: CallRTCHelper? = null
    private lateinit var audioCallHandler: AudioHandler
    private var listCallStateListener: MutableList<CallStateListener>? = ArrayList()
    private var localStream: StringeeStream? = null
    private var remoteStream: StringeeStream? = null
    private var streamAddedListener: StreamAddedListener? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Handles the partner's video on/off signal. Without a call, or below state 198, it only
     * records the partner's camera state at the end.
     */
    private fun handlerRequestVideoEnable(isVideoCall: Boolean) {
        if (isExistCall() && currentCallState >= 198) {
            // Our own upgrade request is pending, so this signal is the partner's answer. Only a
            // yes turns the call into a video call; either way the request is cleared.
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
                    // The partner withdrew its own upgrade request, so the prompt is hidden and
                    // the signal is not passed on as a camera change.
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
                // Turning video off, having no init param, or already being a video call needs no
                // consent. The signal is passed straight to listeners.
                if (!isVideoCall || callInitParam == null || callInitParam!!.isVideoCall) {
                    notifyPartEnableVideo(isVideoCall)
                    isPartnerEnableVideoCall = isVideoCall
                    return
                } else if (currentCallState >= 198) {
                    // The partner asks to upgrade an audio call. The speaker is forced on unless a
                    // headset is in or the speaker is already on.
                    isPartnerRequestingVideoCall = true
                    if (!audioCallHandler.isHeadsetNew()) {
                        if (!isEnableSpeaker) {
                            audioCallHandler.setSpeaker(true)
                        }
                    }
                    if (listCallStateListener != null) {
                        val iterator2 = listCallStateListener!!.iterator()
                        while (iterator2.hasNext()) {
                            iterator2.next().showRequestVideoCall(true)
                        }
                        return
                    }
                    return
                } else {
                    return
                }
            }
        }
        // Reached only when there is no call or the state is below 198.
        isPartnerEnableVideoCall = isVideoCall
    }

    /**
     * Throws if callInitParam is null, on either branch.
     */
    fun setEnableVideoCall(isVideoCall: Boolean) {
        if (isPartnerRequestingVideoCall) {
            isPartnerRequestingVideoCall = false
            // Answering the partner's upgrade request: the call takes the chosen video mode.
            callInitParam!!.setVideoCall(isVideoCall)
            sendMessageEnableVideo(isVideoCall)
        } else {
            val needSendServer: Boolean
            // Upgrading an audio call needs the partner's answer. It marks the request pending and
            // returns before the camera-restart check.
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
     * False when there is no init param.
     */
    val isAllowVideoCall: Boolean
        get() = callInitParam!=null && callInitParam!!.isVideoCall

    fun isEnableVideoCall(): Boolean {
        return isEnableVideoCall
    }

    fun isEnableAudio(): Boolean {
        return isEnableAudio
    }

    fun setEnableAudio(isEnableAudio: Boolean) {
        this.isEnableAudio = isEnableAudio
        audioCallHandler.setEnableAudio(isEnableAudio)
        callRTCHelper?.setEnableAudio(isEnableAudio)
    }

    fun isEnableSpeaker(): Boolean {
        return isEnableSpeaker
    }

    fun setEnableSpeaker(enableSpeaker: Boolean) {
        isEnableSpeaker = enableSpeaker
        audioCallHandler.setSpeaker(enableSpeaker)
    }

    fun addViewRenderToStream(surfaceViewRenderer: VideoSink, isLocal: Boolean) {
        val stringeeStream = if (isLocal) localStream else remoteStream
        if (stringeeStream != null) {
            // Prefers the first video track of the media stream and falls back to videoTrack. Does
            // nothing when the stream is null.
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
        // Duplicate listeners are ignored.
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

    fun isCaller(): Boolean {
        // Depends only on callTypeRequest being 1, not on the value given to setCaller.
        return callTypeRequest == 1
    }

    private fun isCaller(myNumber: String): Boolean {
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

    fun startRingEndCall() {
        // No end tone plays while isCalleeBusy is set.
        if (!isCalleeBusy) {
            callHandlerScope.launch(Dispatchers.Main) {
                startMediaCall(R.raw.call_ended, isOutGoingCall = false, _isLooping = false,
                    useSpeaker = isEnableSpeaker)
            }
        }
    }

    private fun startMediaRinging() {
        callHandlerScope.launch(Dispatchers.Main) {
            startMediaCall(R.raw.call_ringing, isOutGoingCall = true, _isLooping = true)
        }
    }

    fun startMediaTryReconnect() {
        callHandlerScope.launch(Dispatchers.Main) {
            startMediaCall(R.raw.call_hold, isOutGoingCall = true, _isLooping = true)
        }
    }

    private fun startMediaCall(
        resourceID: Int,
        isOutGoingCall: Boolean,
        _isLooping: Boolean = false,
        useSpeaker: Boolean = false
    ) {
        // Drops any previous player, so only one tone plays at a time.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        // Audio attributes exist from API 21. Older versions pick a stream type instead.
        if (Build.VERSION.SDK_INT >= 21) {
            val audioAttributes = AudioAttributes.Builder()
            // Outgoing tones use voice-communication usage and play on the call path. Other tones
            // play as media.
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
        // The speaker is switched on only when asked and no headset is set. It is never switched
        // off here.
        if(useSpeaker && !isHeadset){
            audioCallHandler.setSpeaker(useSpeaker)
        }
        // Looping tones play until stopMediaPlayer. One-shot tones release the player when they
        // finish.
        if (_isLooping) {
            mediaPlayer!!.isLooping = true
        } else {
            mediaPlayer!!.isLooping = false
            mediaPlayer!!.setOnCompletionListener {
                stopMediaPlayer()
            }
        }
        // prepareAsync returns at once, so playback starts here once preparing is done.
        mediaPlayer!!.setOnPreparedListener { mediaPlayer ->
            try {
                mediaPlayer.start()
            } catch (e: Exception) {
                Timber.e(" media prepared Exception : " + e.message)
            }
        }
        // On error the player is released and false is returned, so the error is not marked
        // handled.
        mediaPlayer!!.setOnErrorListener { _, what, extra ->
            Timber.e("onError$what - $extra")
            stopMediaPlayer()
            false
        }
        val afd: AssetFileDescriptor = context.resources.openRawResourceFd(resourceID)
        try {
            try {
                mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                mediaPlayer!!.prepareAsync()
            } catch (e: Exception) {
                Timber.e(" media  setData Source err : " + e.message)
            }
        } finally {
            // The descriptor is closed whether setDataSource succeeded or threw.
            try {
                afd.close()
            } catch (e2: Exception) {
                Timber.e("Exception" + e2.message)
            }
        }
    }

    fun stopMediaPlayer() {
        // Stopping is queued on the scope. Exceptions from stop or release are logged and
        // swallowed.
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

    private fun getMediaPlayer(): MediaPlayer {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }
        return mediaPlayer!!
    }

    fun release() {
        // Coroutines still queued on the scope, including pending tones and stops, will not run.
        callHandlerScope.cancel()
    }

    val callType: Int
        get() = callTypeRequest

    fun getIsCallout(): Boolean {
        return isCallOutRequest
    }

    fun appGotoForeground() {
        // Re-takes audio focus and reapplies the user's speaker choice when returning to the
        // foreground.
        if(isExistCall()&&currentCallState>= 198) {
            audioCallHandler.requestAudioFocus()
            audioCallHandler.setSpeaker(isEnableSpeaker)
        }
    }

    private var disableVideoWhenStop : Boolean = false
    fun pauseVideoWhenStop(){
        if(isExistCall() && isEnableVideoCall){
            // The partner is told only from state 198 on. The local camera is turned off
            // regardless, and isEnableVideoCall keeps its value.
            if (currentCallState >= 198) {
                Timber.d("JOHND changeVideoEnable false")
                sendMessageEnableVideo(false)
            }
            callRTCHelper?.changeVideoEnable(false)
            disableVideoWhenStop = true
        }
    }
}
