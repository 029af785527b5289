package com.jalrolix.mochasdknew.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short toasts for the SDK screens. Callers pass an activity, a fragment's context or the
 * application, from any thread; a null context shows nothing. Success and error toasts are plain
 * toasts with the given text.
 */
object ToastUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun showToast(context: Context?, @StringRes resId: Int) {
        context ?: return
        show(context, context.getString(resId))
    }

    fun showToast(context: Context?, message: String?) {
        show(context, message)
    }

    fun showToastSuccess(context: Context?, @StringRes resId: Int) {
        showToast(context, resId)
    }

    fun showToastSuccess(context: Context?, message: String?) {
        show(context, message)
    }

    fun showToastError(context: Context?, @StringRes resId: Int) {
        showToast(context, resId)
    }

    fun showToastError(context: Context?, message: String?) {
        show(context, message)
    }

    private fun show(context: Context?, message: String?) {
        if (context == null || message.isNullOrEmpty()) return
        val appContext = context.applicationContext ?: context
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
        }
    }
}
