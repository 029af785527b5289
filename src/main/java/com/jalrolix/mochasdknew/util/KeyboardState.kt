/*
 * Reports whether the soft keyboard is open, and its height, by comparing the root view height
 * with the activity's visible display frame on each layout pass. bindListener stores the activity,
 * root layout and callback and attaches the layout listener at once. Resume and pause attach and
 * detach it, and destroy drops all references. keyboardFullHeight keeps the last open height.
 */
package com.jalrolix.mochasdknew.util

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import timber.log.Timber

class KeyboardState : LifecycleObserver {

    private var activity: Activity? = null
    private var rootLayout: ViewGroup? = null
    private var isHided = true
    /**
     * Guards attachKeyboardListeners so repeated resumes add the layout listener only once.
     */
    private var keyboardListenersAttached = false

    var keyboardFullHeight = 0
        private set

    private var keyboardStateListener: ((isOpened: Boolean, keyboardHeight: Int) -> Unit)? = null

    @SuppressLint("InternalInsetResource")
    private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        var hasNavBar = 0
        var statusBarHeight: Int = 0

        activity?.let {
            val hasPermanentMenuKey =
                ViewConfiguration.get(activity!!).hasPermanentMenuKey()
            val hasBackKey =
                KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            hasNavBar = if (!hasPermanentMenuKey && !hasBackKey) {
                val resourceId: Int? =
                    activity!!.resources?.getIdentifier(
                        "navigation_bar_height",
                        "dimen",
                        "android"
                    )
                if (resourceId != null && resourceId > 0) {
                    activity!!.resources!!.getDimensionPixelSize(resourceId)
                } else 0
            } else 0

            val resourceId: Int? =
                activity!!.resources?.getIdentifier("status_bar_height", "dimen", "android")
            statusBarHeight = if (resourceId != null && resourceId > 0) {
                activity!!.resources!!.getDimensionPixelSize(resourceId)
            } else 0
        }

        val height = rootLayout?.rootView?.height ?: 0
        Timber.d("rootLayout height = $height")
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        Timber.d("rect height + ${rect.height()}")
        // For example, root height 2340, frame 1400, status bar 60 and nav bar 130 give 750, which
        // is reported as open with height 750. A gap of 100 or less is reported as closed with
        // height 0.
        val heightDiff = height - (rect.height() + statusBarHeight + hasNavBar)
        // Small differences are treated as the keyboard being hidden
        if (heightDiff <= 100) {
            keyboardStateListener?.invoke(false, 0)
            isHided = true
        } else {
            keyboardFullHeight = heightDiff
            keyboardStateListener?.invoke(true, heightDiff)
            isHided = false
        }
    }

    fun bindListener(
        activity: Activity,
        rootLayout: ViewGroup,
        keyboardStateListener: (isOpened: Boolean, keyboardHeight: Int) -> Unit
    ) {
        this.activity = activity
        this.rootLayout = rootLayout
        this.keyboardStateListener = keyboardStateListener
        onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onStart() {
        if (activity != null) {
            attachKeyboardListeners()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onStop() {
        if (activity != null) {
            deAttachKeyboardListener()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        keyboardStateListener = null
        rootLayout = null
        activity = null
    }

    fun attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return
        }

        // Needs rootLayout set, so calling it before bindListener or after onDestroy throws.
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        keyboardListenersAttached = true
    }

    fun deAttachKeyboardListener() {
        // Also needs rootLayout set. Resetting the flag lets the next resume attach again.
        rootLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
        keyboardListenersAttached = false
    }

}
