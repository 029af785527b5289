package com.jalrolix.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The SDK's threads: one disk thread, an IO pool and the main thread, plus the coroutine
 * dispatchers for background and main-thread work. Every instance shares the same threads.
 */
class AppExecutors {
    /** One thread, so disk writes run in the order they were posted. */
    val executorDisk: Executor = DISK
    val executorIO: Executor = IO
    /** Posts to the main looper. */
    val executorMain: Executor = MAIN

    val dispatcher: CoroutineDispatcher = Dispatchers.IO
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }

    companion object {
        private val DISK: Executor = Executors.newSingleThreadExecutor()
        private val IO: Executor = Executors.newFixedThreadPool(3)
        private val MAIN: Executor = MainThreadExecutor()

        @JvmField
        val instance = AppExecutors()

        @JvmStatic
        fun getInstance(): AppExecutors = instance
    }
}
