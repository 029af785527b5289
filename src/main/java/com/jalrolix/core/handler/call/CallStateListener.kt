/*
 * Callback interface through which call handling reports events such as connectivity changes,
 * accept results, camera switches, bandwidth and quality reports, elapsed time, connection state
 * and call end. Every method has a default body that only writes an error-level log line, so an
 * implementer overrides just the events it reacts to.
 */
package com.jalrolix.core.handler.call

import com.jalrolix.database.entity.Conversation
import com.jalrolix.util.Log

interface CallStateListener {
    /**
     * javaClass is the runtime class of the implementer, so the log tag names that class.
     * canonicalName is null for anonymous and local classes.
     */
    fun onChangeConnectInternet(isConnect: Boolean) {
        Log.e(
            javaClass.canonicalName,
            "onChangeConnectInternet isConnect: $isConnect"
        )
    }

    fun acceptCallSuccess(isOnlyAudio: Boolean) {
        Log.e(javaClass.canonicalName, "acceptCallSuccess isOnlyAudio: $isOnlyAudio")
    }

    fun partnerEnableVideo(isEnable: Boolean) {
        Log.e(javaClass.canonicalName, "partnerEnableVideo: $isEnable")
    }

    fun answerOnlyAudio() {
        Log.e(javaClass.canonicalName, "answerOnlyAudio")
    }

    fun switchCameraCompleted(isFrontCamera: Boolean) {
        Log.e(
            javaClass.canonicalName,
            "switchCameraCompleted isFrontCamera: $isFrontCamera"
        )
    }

    fun initCompleted() {
        Log.e(javaClass.canonicalName, "initCompleted")
    }

    /**
     * The default ignores the conversation and only logs that it arrived.
     */
    fun getConversationCompleted(conversation: Conversation) {
        Log.e(javaClass.canonicalName, "getConversationCompleted")
    }

    fun showRequestVideoCall(isVideo: Boolean) {
        Log.e(javaClass.canonicalName, "showRequestVideoCall: $isVideo")
    }

    fun bandwidthReport(audioBand: Long, videoBand: Long) {
        Log.e(
            javaClass.canonicalName,
            "bandwidthReport audioBand: $audioBand, videoBand: $videoBand"
        )
    }

    /**
     * actionChange is passed through as given and only logged here.
     */
    fun qualityChange(actionChange: Int) {
        Log.e(
            javaClass.canonicalName,
            "qualityChange actionChange: $actionChange",
        )
    }

    fun cameraClose() {
        Log.e(javaClass.canonicalName, "cameraClose")
    }

    fun endCall(isEnd: Boolean) {
        Log.e(javaClass.canonicalName, "endCall $isEnd")
    }

    /**
     * timeCall is a nullable string, so the default logs "null" when nothing is passed.
     */
    fun timeCall(timeCall: String?) {
        Log.e(javaClass.canonicalName, "timeCall: $timeCall")
    }

    fun notifyOnConnectStateChange(newState: Int) {
        Log.e(javaClass.canonicalName, "notifyOnConnectStateChange: $newState")
    }

    fun switchCameraSuccess() {
        Log.e(javaClass.canonicalName, "switchCameraSuccess")
    }
}
