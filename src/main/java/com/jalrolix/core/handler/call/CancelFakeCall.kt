/*
 * Ends a fake call by dismissing its notification and stopping playback, the call timer and the
 * ringtone, then plays the end-call ring and clears every fake-call field and the call state.
 */
package com.jalrolix.core.handler.call

import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager

internal fun CallHandler.cancelFakeCall() {
    CallNotificationManager.getInstance(context).cancelFakeNotification()
    stopMediaPlayer()
    stopTimeCall()
    audioCallHandler.stopRingTone()
    startRingEndCall()
    fakeCallAudioUrl = null
    fakeCallSession = null
    fakeCallAction = null
    fakeCallName = null
    fakeCallAvatar = null
    currentCallState = -1
    fakeCallFrom = null
    timeCallConnected = 0
}
