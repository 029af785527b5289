package com.jalrolix.core.handler.call

import kotlinx.coroutines.launch

internal fun CallHandler.sendFakeCallTimeout() {
    // "4" is the message code sent when the fake call times out
    sendMessageFakeCall("4")
    // Cleanup runs later on the main dispatcher, after the message is sent.
    callHandlerScope.launch(appExecutors.mainDispatcher) {
        cancelFakeCall()
    }
}
