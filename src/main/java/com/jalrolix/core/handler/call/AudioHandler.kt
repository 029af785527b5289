/*
 * Drives device audio for calls and incoming ringing. startCall saves the current audio mode, mic
 * mute, speaker state and voice-call volume. It then switches to communication mode, requests
 * transient audio focus and raises the voice-call volume to its maximum. endCall writes those
 * saved values back and gives up focus, so it relies on startCall having run first. ringPhone and
 * stopRingTone are a separate pair: ringPhone vibrates and plays the default ringtone according to
 * the ringer mode and saves the audio mode it replaces. stopRingTone restores that mode and
 * reapplies the speaker state held in isSpeaker.
 */
package com.jalrolix.core.handler.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class AudioHandler constructor(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var isSpeaker = false
    private var vibrator: Vibrator? = null
    /**
     * The saved call state that endCall restores; before any startCall these still hold
     * MODE_NORMAL, false, false and 0.
     */
    private var audioModeOrigin = AudioManager.MODE_NORMAL
    private var muteOrigin = false
    private var speakerOrigin = false
    private var volumeOrigin = 0
    private var ringtone: Ringtone? = null
    private var isEnableAudio = true
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Audio mode saved by ringPhone before it switched to MODE_RINGTONE; null means there is
     * nothing to restore.
     */
    private var ringModeOrigin: Int? = null

    fun startCall(isSpeaker: Boolean, isEnableAudio: Boolean) {
        audioModeOrigin = audioManager.mode
        muteOrigin = audioManager.isMicrophoneMute
        speakerOrigin = audioManager.isSpeakerphoneOn
        // Read before requestAudioFocus raises the volume to maximum, so endCall brings back the
        // user's own level.
        volumeOrigin = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = isSpeaker
        audioManager.isMicrophoneMute = !isEnableAudio
        this.isEnableAudio = isEnableAudio
        this.isSpeaker = isSpeaker
        requestAudioFocus()
    }

    @Suppress("DEPRECATION")
    fun endCall() {
        // Dropping the saved ring mode here stops a later stopRingTone from overwriting the mode
        // endCall just restored.
        ringModeOrigin = null
        try {
            audioManager.mode = audioModeOrigin
            audioManager.isSpeakerphoneOn = speakerOrigin
            audioManager.isMicrophoneMute = muteOrigin
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeOrigin, 0)
            val request = audioFocusRequest
            // Uses the saved focus request on API 26 and above; without one, it falls back to the
            // older abandon call.
            if (Build.VERSION.SDK_INT >= 26 && request != null) {
                audioManager.abandonAudioFocusRequest(request)
            } else {
                audioManager.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isSpeaker(): Boolean {
        return isSpeaker
    }

    fun setSpeaker(isSpeaker: Boolean) {
        this.isSpeaker = isSpeaker
        audioManager.isSpeakerphoneOn = isSpeaker
    }

    /**
     * Changes only the stored flag; the speakerphone is switched to match later, for example when
     * stopRingTone runs.
     */
    fun setSpeakerOn() {
        isSpeaker = true
    }

    fun isEnableAudio(): Boolean {
        return isEnableAudio
    }

    fun setEnableAudio(isEnableAudio: Boolean) {
        this.isEnableAudio = isEnableAudio
        audioManager.isMicrophoneMute = !isEnableAudio
    }

    @Suppress("DEPRECATION")
    fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            val audioAttrib = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            // The empty listener is there because the builder will not accept delayed focus gain
            // without a listener.
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttrib)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener {}
                    .build()
            audioFocusRequest = focusRequest
            audioManager.requestAudioFocus(focusRequest)
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        // A failure to set the volume is printed and the call goes on.
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    fun isHeadset(): Boolean {
        return audioManager.isWiredHeadsetOn || audioManager.isBluetoothA2dpOn
    }

    /**
     * Unlike isHeadset, this also counts Bluetooth SCO. On API 23 and above it scans the output
     * devices for a wired or Bluetooth type instead of asking the AudioManager.
     */
    @Suppress("DEPRECATION")
    fun isHeadsetNew(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            audioManager.isWiredHeadsetOn || audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
        } else {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true
                }
            }
            return false
        }
    }

    fun ringPhone() {
        val mode = audioManager.ringerMode
        // In silent mode there is neither vibration nor ringtone.
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            return
        }
        if (vibrator == null) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        }
        // Pattern: wait 1500 ms, vibrate 800 ms, pause 800 ms, vibrate 800 ms. Repeat index 0
        // loops from the start until cancel is called.
        val times = longArrayOf(1500, 800, 800, 800)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator!!.vibrate(VibrationEffect.createWaveform(times, 0))
        } else {
            vibrator!!.vibrate(times, 0)
        }

        // In vibrate mode only the vibration runs.
        if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            return
        }

        // The default ringtone is looked up once and then reused on later rings.
        if (ringtone == null) {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(context, uri)
        }

        audioManager.isSpeakerphoneOn = true
        // Saved only on the first ring, so calling ringPhone again does not record MODE_RINGTONE
        // as the original mode.
        if (ringModeOrigin == null) {
            ringModeOrigin = audioManager.mode
        }
        audioManager.mode = AudioManager.MODE_RINGTONE
        ringtone?.play()
    }

    fun stopRingTone() {
        if (ringtone != null) {
            ringtone?.stop()
        }
        if (vibrator != null) {
            vibrator?.cancel()
        }
        ringModeOrigin?.let { audioManager.mode = it }
        ringModeOrigin = null
        audioManager.isSpeakerphoneOn = isSpeaker
    }
}
