/*
 * Creates a separate cached thread pool on each invocation, never reusing one.
 */
package com.jalrolix.mochasdknew.ui.chat

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ExecutorAdapterProvider : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newCachedThreadPool()
}
