/*
 * Forwards a value from source to output only after time milliseconds pass with no newer value;
 * with time 300, values arriving at 0 and 100 ms yield one output at 400 ms.
 */
package com.jalrolix.mochasdknew.ui.contact

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

suspend fun <T> CoroutineScope.debounceLoop(source: ReceiveChannel<T>, output: Channel<T>, time: Long) {
    // Suspends until the first value arrives, so nothing is sent before it.
    var sendValue = source.receive()
    var closed = false
    while (!closed) {
        sendValue = select {
            onTimeout(time) {
                // trySend never suspends; then it waits with no timeout for the next value.
                output.trySend(sendValue)
                source.receive()
            }
            // A new value replaces the pending one, and the next loop pass restarts the timeout;
            // when source closes, the pending value is sent and the loop ends.
            source.onReceiveCatching {
                if (it.isClosed) {
                    output.trySend(sendValue)
                    closed = true
                    sendValue
                } else it.getOrThrow()
            }
        }
    }
}
