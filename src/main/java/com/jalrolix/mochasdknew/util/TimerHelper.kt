/*
 * Gives a current time in milliseconds that follows the server's clock once it has been bound, and
 * uses the device clock until then.
 */
package com.jalrolix.mochasdknew.util

import android.os.SystemClock
import android.text.format.DateUtils

object TimerHelper {
    private var timeServer: Long = 0
    private var elapsedRealtime: Long = 0

    fun getCurrentTime(): Long {
        // A zero value means no server time has been bound yet, so the device's wall clock is
        // used.
        if (timeServer == 0L) {
            return System.currentTimeMillis()
        }
        // Moves the bound server time forward by the monotonic time passed since binding. For
        // example, binding 1,000,000 when elapsedRealtime is 5,000 gives 1,003,000 when
        // elapsedRealtime later reads 8,000.
        return timeServer + (SystemClock.elapsedRealtime() - elapsedRealtime)
    }

    /** The same time as [getCurrentTime], for the callers that read it as a property. */
    @get:JvmName("currentTime")
    val currentTime: Long get() = getCurrentTime()

    fun bindTimeServer(timeServer: Long) {
        // Records both values together so that later reads measure the time passed since this
        // call; binding 0 switches back to the device clock.
        this.elapsedRealtime = SystemClock.elapsedRealtime()
        this.timeServer = timeServer
    }

    @JvmField
    val MONTH = DateUtils.DAY_IN_MILLIS * 30
}
