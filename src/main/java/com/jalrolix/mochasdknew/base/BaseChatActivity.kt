/*
 * Base activity that owns a main-thread coroutine scope, which is cancelled in onDestroy. It also
 * offers a helper that lets the window draw edge to edge with a tinted, light-styled navigation
 * bar, choosing the calls by API level.
 */
package com.jalrolix.mochasdknew.base

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bigzun.utilcode.util.BaseActivity
import com.jalrolix.mochasdknew.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BaseChatActivity: BaseActivity(){
    val activityScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }


    open fun onLogout() {
        // Finishing goes through activityScope, so it runs on the main thread and is dropped if
        // the scope was already cancelled.
        activityScope.launch {
            finish()
        }
    }

    fun setUpFlagFullScreen() {

        val windowInsetsController: WindowInsetsControllerCompat? =
            ViewCompat.getWindowInsetsController(window.decorView)
        val sdkVersion = Build.VERSION.SDK_INT

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.ms_color_navi_bar)
        }

        // The check is strictly above P, so light navigation-bar icons are requested from API 29
        // up.
        if (sdkVersion > Build.VERSION_CODES.P && windowInsetsController != null) {
            windowInsetsController.isAppearanceLightNavigationBars = true
        }
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // From API 28, content may extend into display cutouts on the short edges.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        if (sdkVersion >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController
        } else {
            // Before API 30, the same layout is requested through legacy system UI flags on the
            // decor view.
            val decorView: View = window.decorView
            if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                decorView.systemUiVisibility = uiOptions
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled after super.onDestroy so that coroutines still pending, such as a queued
        // finish, do not run on a destroyed activity.
        activityScope.cancel()
    }
}
