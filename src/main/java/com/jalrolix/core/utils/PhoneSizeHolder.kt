/*
 * Caches the screen size in portrait terms, along with the status bar height, for the whole
 * process. init must be called before the sizes are read. Until then, or if reading the display
 * fails, they stay 0.
 */
package com.jalrolix.core.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import com.jalrolix.mochasdknew.util.Utils

object PhoneSizeHolder {
    // Read as properties by most callers and through getWidthPixels() by others; the getters get
    // their own JVM names so both forms exist.
    @get:JvmName("widthPixelsValue")
    var widthPixels = 0
        private set
    @get:JvmName("heightPixelsValue")
    var heightPixels = 0
        private set
    private var sizeStatusBar = 0

    fun getWidthPixels(): Int {
        return widthPixels
    }

    fun setWidthPixels(widthPixels: Int) {
        this.widthPixels = widthPixels
    }

    fun getHeightPixels() = heightPixels

    fun setHeightPixels(heightPixels: Int) {
        this.heightPixels = heightPixels
    }

    fun init(context: Context) {
        getSizeScreen(context)
    }

    fun getHeightStatusBar(activity: Activity): Int {
        // The height is cached after the first non-zero result; a zero result is fetched again on
        // the next call.
        if (sizeStatusBar != 0) {
            return sizeStatusBar
        }
        sizeStatusBar = Utils.getStatusBarHeight(activity)
        return sizeStatusBar
    }

    /**
     * Not cached, so each call asks Utils again.
     */
    fun getHeightSystemBar(activity: Activity) : Int {
        return Utils.getSoftNavigationBarSize(activity.resources)
    }

    private fun getSizeScreen(context: Context) {
        try {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val displayWidth = displayMetrics.widthPixels
            val displayHeight = displayMetrics.heightPixels

            // Width always holds the shorter side and height the longer, whatever the rotation: a
            // 2340x1080 landscape reading is stored as 1080 wide and 2340 high.
            if (displayWidth > displayHeight) {
                this.widthPixels = displayHeight
                this.heightPixels = displayWidth
            } else {
                this.widthPixels = displayWidth
                this.heightPixels = displayHeight
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
