/*
 * A mutable call log whose type and state are plain ints, set directly or by named setters that
 * each write one companion constant; it starts as a normal voice call.
 */
package com.jalrolix.core.model

/**
 * The log of one finished call, handed to the app through onFinishedCall. direction 0 is
 * outgoing, 1 incoming; times are in millis.
 */
class LogCallModel {
    var callerNumber: String? = null
    var receiverNumber: String? = null
    var timeStartCall: Long = 0
    var duration: Long = 0
    var direction: Int = 0
    var callType: Int = TYPE_VOICE
    var state: Int = STATE_NORMAL

    /**
     * Each type setter overwrites callType, so the last call wins; setCallOut replaces voice or
     * video rather than adding to it.
     */
    fun setVoiceCall() {
        callType = TYPE_VOICE
    }

    fun setVideoCall() {
        callType = TYPE_VIDEO
    }

    fun setCallOut() {
        callType = TYPE_CALL_OUT
    }

    fun setStateNormal() {
        state = STATE_NORMAL
    }

    fun setStateMiss() {
        state = STATE_MISS
    }

    fun setStateCancel() {
        state = STATE_CANCEL
    }

    fun setStateBusy() {
        state = STATE_BUSY
    }

    fun setStateRejected() {
        state = STATE_REJECTED
    }

    fun setStateTimeout() {
        state = STATE_TIMEOUT
    }

    companion object {
        const val TYPE_VOICE = 0
        const val TYPE_VIDEO = 1
        const val TYPE_CALL_OUT = 2

        /**
         * The vars accept any int, so a state outside 0 to 5 is stored unchecked.
         */
        const val STATE_NORMAL = 0
        const val STATE_MISS = 1
        const val STATE_CANCEL = 2
        const val STATE_BUSY = 3
        const val STATE_REJECTED = 4
        const val STATE_TIMEOUT = 5
    }
}
