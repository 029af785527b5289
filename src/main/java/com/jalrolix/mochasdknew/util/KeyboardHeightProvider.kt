/*
 * Measures the soft keyboard height with a zero-width, full-height transparent popup over the
 * activity, which watches its visible display frame on each layout pass. The popup registers
 * itself as a global layout listener. showDelay or show put it on screen, dismiss unregisters it,
 * and onGlobalLayout reports the height to listener.
 */
package com.jalrolix.mochasdknew.util

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

class KeyboardHeightProvider(private val mActivity: Activity) : PopupWindow(mActivity), ViewTreeObserver.OnGlobalLayoutListener {
    private val rootView: View = View(mActivity)
    /**
     * Largest visible-frame bottom seen so far, treated as the bottom with no keyboard; it only
     * ever grows.
     */
    private var heightMax = 0;

    init {
        contentView = rootView
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        setBackgroundDrawable(ColorDrawable(0))
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        } else {
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        inputMethodMode = INPUT_METHOD_NEEDED
    }

    fun showDelay() {
        if (!isShowing) {
            if (!mActivity.isNotAlive()) {
                val window = mActivity.window
                val rootView = window.decorView
                // Posted to the decor view so the popup is attached after that view's pending work
                // runs. The input modes and the listener are set again here because dismiss
                // unregisters the listener.
                rootView.post {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    } else {
                        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    }
                    inputMethodMode = INPUT_METHOD_NEEDED
                    this@KeyboardHeightProvider.rootView.viewTreeObserver.addOnGlobalLayoutListener(
                        this
                    )
                    showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
    }

    override fun dismiss() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        super.dismiss()
    }

    fun show() {
        // Registered again here because dismiss removes it; removed first so it is never doubled.
        this.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        this.rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        val rootView = mActivity.window.decorView
        showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
    }

    var listener: ((Int) -> Unit)? = null

    override fun onGlobalLayout() {
        // Posted so the frame is read after the current layout settles. For example, if the bottom
        // was 2000 with no keyboard and drops to 1200, heightMax stays 2000 and listener gets 800;
        // with no keyboard it gets 0.
        contentView?.post {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)

            val heightVisibleDisplayFrame = rect.bottom
            if (heightVisibleDisplayFrame > heightMax){
                heightMax = heightVisibleDisplayFrame
            }

            val keyboardHeight = heightMax - heightVisibleDisplayFrame
            listener?.invoke(keyboardHeight)
        }

    }
}
