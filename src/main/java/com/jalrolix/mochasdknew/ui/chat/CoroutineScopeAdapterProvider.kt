/*
 * Supplies a new coroutine scope bound to the main dispatcher on every call.
 */
package com.jalrolix.mochasdknew.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object CoroutineScopeAdapterProvider : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(Dispatchers.Main)
}
