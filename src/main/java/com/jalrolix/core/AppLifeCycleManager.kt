/*
 * Tracks whether the app's activities are in the foreground by registering activity lifecycle
 * callbacks on the Application, and calls registered listeners with true on entering the
 * foreground and false on leaving it. Activities are identified by hashCode and kept in a created
 * list and a stopped list; events from activities changing configuration are mostly ignored. A
 * stop posts a delayed main-thread message, and the handler declares background only if every
 * created activity is still stopped by then, so switching activities does not flip the state.
 * Destroying the last activity also declares background. Nothing updates until attachApp registers
 * the callbacks; the shared instance comes from getInstance.
 */
package com.jalrolix.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.util.Log
import timber.log.Timber

class AppLifeCycleManager {

    /**
     * Identifies the delayed background check that a stop posts and the next start cancels.
     */
    private val MSG_APP_BACKGROUND = 100
    var isForeground = false
        private set
    private var isInPictureMode = false
    private var isStartedApp = false
    /**
     * Starts at construction time and is reset each time the app is declared background.
     */
    var timeGotoBackground: Long = TimerHelper.currentTime
        private set
    private var idActivityRecentStop = -1

    private val lifeCycleCallBack by lazy { ArrayList<(Boolean) -> Unit>() }
    /**
     * Duplicates are found by equality, so the same lambda instance registered twice is still
     * called once per change.
     */
    fun registerAppLifeCycle(action: (Boolean) -> Unit) {
        if (!lifeCycleCallBack.contains(action)) lifeCycleCallBack.add(action)
    }

    fun unRegisterAppLifeCycle(action: (Boolean) -> Unit) {
        lifeCycleCallBack.remove(action)
    }


    /**
     * Entries are added on create unless the activity reports a configuration change, and removed
     * on every destroy.
     */
    private val listNameActivity = ArrayList<Int>()
    /**
     * Activities stopped and not started since; the handler compares its size with
     * listNameActivity to decide background.
     */
    private val lisStopActivity = ArrayList<Int>()
    private var idActivityPictureMode = -1
    /**
     * Only entering picture mode records the activity; leaving it clears the flag but keeps the
     * last id.
     */
    fun pictureModeChange(activity: Activity, isInPictureMode: Boolean) {

        if (isInPictureMode) {
            idActivityPictureMode = activity.hashCode()
        }
        this.isInPictureMode = isInPictureMode
    }

    private var idActivityRecentStart = -1
    fun attachApp(app: Application) {

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (!activity.isChangingConfigurations) {
                    listNameActivity.add(activity.hashCode())
                }
            }

            override fun onActivityStarted(activity: Activity) {
                Log.e(javaClass.canonicalName, "onActivityStarted")
                if (!activity.isChangingConfigurations) {
                    // A start within 500 ms of a stop cancels the check, e.g. when one activity
                    // stops as another starts, so the app stays foreground.
                    if (handlerMain.hasMessages(MSG_APP_BACKGROUND)) {
                        handlerMain.removeMessages(MSG_APP_BACKGROUND)
                    }

                    if (lisStopActivity.contains(activity.hashCode())) {
                        lisStopActivity.remove(activity.hashCode())
                    }
                    // Listeners hear true only on the transition from background, not on every
                    // start.
                    if (!isForeground) {
                        Timber.d("app go to foreground")
                        notifyLifeCycle(true)
                    }
                    isStartedApp = true
                    isForeground = true
                    idActivityRecentStart = activity.hashCode()
                }


            }

            override fun onActivityResumed(activity: Activity) {
                Log.e(javaClass.canonicalName, "onActivityResumed")

            }

            override fun onActivityPaused(activity: Activity) {
                Log.e(javaClass.canonicalName, "onActivityPaused")

            }

            override fun onActivityStopped(activity: Activity) {
                Log.e(javaClass.canonicalName, "onActivityStopped")
                if (!activity.isChangingConfigurations) {
                    idActivityRecentStop = activity.hashCode()
                    if (!lisStopActivity.contains(activity.hashCode())) {
                        lisStopActivity.add(activity.hashCode())
                    }
                    if (handlerMain.hasMessages(MSG_APP_BACKGROUND)) {
                        handlerMain.removeMessages(MSG_APP_BACKGROUND)
                    }
                    // Waiting 500 ms lets the next activity's start cancel the check before it
                    // runs.
                    handlerMain.sendEmptyMessageDelayed(MSG_APP_BACKGROUND, 500)
                }

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.e(javaClass.canonicalName, "")
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.e(javaClass.canonicalName, "")
                // remove name activity destroy
                listNameActivity.remove(activity.hashCode())
                if (lisStopActivity.contains(activity.hashCode())) {
                    lisStopActivity.remove(activity.hashCode())
                }
                if (!activity.isChangingConfigurations) {
                    if (activity.hashCode() == idActivityRecentStop) {
                        idActivityRecentStop = -1
                    }
                    // Destroying the last tracked activity declares background directly, without
                    // waiting for the handler.
                    if (listNameActivity.isEmpty() && isForeground) {
                        Timber.d("app go to background")
                        isForeground = false
                        timeGotoBackground = TimerHelper.currentTime
                        notifyLifeCycle(false)
                    }
                }

            }
        })
    }

    private val handlerMain = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // all tracked activities are stopped: the app has gone to background
            if (listNameActivity.isNotEmpty() && lisStopActivity.size == listNameActivity.size) {
                Timber.d("app go to background")
                isForeground = false
                timeGotoBackground = TimerHelper.currentTime
                notifyLifeCycle(false)
            }
        }
    }

    /**
     * Calls listeners in registration order on the calling thread, which is the main thread for
     * every caller here.
     */
    private fun notifyLifeCycle(
        isForeground: Boolean,
    ) {
        lifeCycleCallBack.forEach {
            it(isForeground)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AppLifeCycleManager? = null
        /**
         * The volatile field lets the unlocked read see a fully built instance; the second check
         * inside the lock stops two threads from each creating one.
         */
        fun getInstance(): AppLifeCycleManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppLifeCycleManager().also { INSTANCE = it }
            }
    }


    /**
     * Counts activities created and not yet destroyed, as tracked by hash code.
     */
    fun countActivity() = listNameActivity.size
}
