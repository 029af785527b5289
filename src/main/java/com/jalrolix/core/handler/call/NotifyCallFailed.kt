package com.jalrolix.core.handler.call

/**
 * The accept could not be sent, so the call cannot go on: it is ended and the screens are told.
 */
internal fun notifyCallFailed(callHandler: CallHandler) {
    callHandler.handleEndCall(false)
}
