/*
 * Holds process-wide SDK state: a lazily loaded medium font and three coroutine scopes. Two scopes
 * run on the IO dispatcher under a supervisor job, so one failed child does not cancel its
 * siblings. One of these and a main-thread scope send uncaught exceptions to the logger. Several
 * properties return the same background scope under different names.
 */
package com.jalrolix.mochasdknew.common

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object InstanceSDK {

    /**
     * Logs only the exception's message, or an empty string when the exception has none.
     */
    private val handlerException = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e(exception.message ?: "")
        }
    }

    var typeFaceMedium: Typeface? = null
    val typeFaceSFU: Typeface
        get() {
            // The font is loaded once, on first read, through the SDK manager's context and then
            // reused.
            if (typeFaceMedium == null) {
                typeFaceMedium = ResourcesCompat.getFont(
                    MochaSDKManager.getInstance().context!!, R.font.font_text_medium
                )
            }
            return typeFaceMedium!!
        }

    /**
     *  Process background
     */
    @get:JvmName("SDKCoroutineScope")
    val SDKCoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + handlerException)

    /** The same scope, for the callers that name it by its getter or in lower case. */
    fun getSDKCoroutineScope() = SDKCoroutineScope
    val sdkCoroutineScope get() = SDKCoroutineScope
    @get:JvmName("sDKCoroutineScope")
    val sDKCoroutineScope get() = SDKCoroutineScope

    val SDKCoroutineNoHandler =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val mainScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main + handlerException)
}
