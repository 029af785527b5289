package com.jalrolix.core.handler.call

/**
 * The callee's accept went out after WebRTC was already up: the media settings and the queued
 * call data are applied now, the same step initWebRTCSuccess takes when the accept comes first.
 */
internal fun startWebRtcCall(callHandler: CallHandler) {
    callHandler.initWebRTCSuccess()
}
