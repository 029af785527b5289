/*
 * Dialog base on the MSDialogFullScreen style whose setUpDialog, called by subclasses with their
 * root view, makes the window fill the screen from the top-left corner and sets its keyboard and
 * system bar behavior. The window attributes are edited and written back at the end so the changes
 * take effect.
 */
package com.jalrolix.mochasdknew.base

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils

abstract class BaseFullScreenDialog(
    activity: FragmentActivity,
    var isFullScreen: Boolean = false,
    var focusable: Boolean = false
) : Dialog(
    activity,
    R.style.MSDialogFullScreen
) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun setUpDialog(rootView: View) {
        val layoutParams: WindowManager.LayoutParams? = window?.attributes
        // Throws if the dialog has no window.
        layoutParams!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        // A focusable dialog resizes for the soft keyboard; otherwise FLAG_ALT_FOCUSABLE_IM keeps
        // the window from interacting with the input method.
        if (focusable) {
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        } else {
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        }

        window?.let { AndroidUtils.setUpFlagFullScreen(it, it.context) }

        if (isFullScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutParams.flags =
                    layoutParams.flags or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            }
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            // Hides the status bar while laying the content out behind it.
            rootView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Display cutout modes exist from Android P; short-edges mode lets content extend into
            // the cutout.
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window?.attributes = layoutParams
    }
}
