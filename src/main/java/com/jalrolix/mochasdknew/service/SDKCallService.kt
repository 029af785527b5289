/*
 * Runs an unbound foreground service that keeps the notification for the SDK's current call. On
 * creation it registers itself as the call notification callback and as a phone-number-change
 * listener, then either shows the notification for the existing call or posts a call-ended
 * notification through startForeground and stops at once. notifyCall posts the notification right
 * away and, in parallel, loads a rounded avatar on the IO dispatcher, reposting with it only if
 * the same conversation is still the active call. cancel enters the foreground if needed, then
 * clears its state and stops; onDestroy unregisters both listeners and cancels the coroutine
 * scope.
 */
package com.jalrolix.mochasdknew.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.listener.CallNotificationCallback
import com.jalrolix.core.listener.SDKNotificationListenerManager
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.util.Utils

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as the CallNotificationCallback that SDKNotificationListenerManager drives; the missed-call
 * hooks here do nothing, and notifyCallOnGoing passes straight to the interface's own
 * implementation.
 */
class SDKCallService : Service(), CallNotificationCallback {

    /**
     * Logs and swallows uncaught failures from coroutines launched in callNotificationScope, so
     * they do not reach the thread's uncaught-exception handler.
     */
    private val handlerException =
        object : CoroutineExceptionHandler {
            override val key: CoroutineContext.Key<*> = CoroutineExceptionHandler
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
                Timber.e(exception)
            }
        }

    /**
     * SupervisorJob keeps one failed notification job from cancelling the scope and its other
     * jobs; launches run on the AppExecutors main dispatcher. The scope is built on first use and
     * cancelled in onDestroy.
     */
    private val callNotificationScope by lazy {
        CoroutineScope(
            SupervisorJob() +
                AppExecutors.getInstance().mainDispatcher +
                handlerException,
        )
    }

    private val conversationHandler by lazy { ConversationHandler.getInstance(this) }
    /**
     * Conversation ids read by changePhoneNumberEvent to decide which missed-call notifications
     * are redrawn after a number change.
     */
    private val idsMissCallShowing by lazy { ArrayList<Long>() }
    private val callHandler by lazy { CallHandler.getInstance(this) }
    private val callNotificationManager by lazy { CallNotificationManager.getInstance(applicationContext) }
    /**
     * Set before each startForeground made by onCreate's no-call path and by cancel; cancel reads
     * it to skip a second startForeground, then resets it to false.
     */
    private var isStartForeground = false

    /**
     * Avatar for the call notification: reset to null on every notifyCall and filled only when a
     * load finishes while its conversation is still the active call.
     */
    var currentBitmap: Bitmap? = null
    /**
     * Id of the conversation whose call notification was last posted; -1 marks that none is
     * showing.
     */
    private var currentIdCallShowing = -1L
    /**
     * Assigned in onCreate and removed in onDestroy, so both calls pass the same lambda instance
     * to the conversation handler.
     */
    private lateinit var changePhoneNumberEvent: (Conversation, PhoneNumber) -> Unit

    override fun showMissCallNotification(
        conversation: Conversation,
        isVideoCall: Boolean,
    ) {
        /* nothing */
    }

    override fun cancelMiscall(conversation: Conversation) {
        /* nothing */
    }

    override fun notifyCallOnGoing(
        conversation: Conversation,
        callState: Int,
        callType: Int,
        bShowHeadsUpIfNeeded: Boolean,
    ) {
        super.notifyCallOnGoing(conversation, callState, callType, bShowHeadsUpIfNeeded)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("thread id = " + Thread.currentThread().id)
        Timber.d("onCreate")
        SDKNotificationListenerManager.setCallNotificationCallback(
            this@SDKCallService,
        )
        // If the changed conversation is the one shown and a call still exists, the call
        // notification is rebuilt with the handler's current state and type. Otherwise, each
        // tracked id that matches gets a missed-call notification for every matching call message.
        changePhoneNumberEvent = { conversation, _ ->
            if (currentIdCallShowing == conversation.id && callHandler.isExistCall()) {
                notifyCall(
                    conversation,
                    callHandler.currentCallState,
                    callHandler.callType,
                )
            } else {
                idsMissCallShowing.forEach { convId ->
                    if (convId == conversation.id) {
                        // Walks messages from newest to oldest; with an empty list the range is -1
                        // downTo 0, which runs no iterations.
                        for (i in conversation.messages.size - 1 downTo 0) {
                            val msg = conversation.messages[i]
                            if (msg is MochaCallMessage) {
                                // 502: missed call state
                                if (conversation.messages[i].callState == 502) {
                                    showMissCallNotification(
                                        conversation,
                                        conversation.messages[i].isVideoCall(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        conversationHandler.addConversationChangePhoneNumberEvent(changePhoneNumberEvent)

        // A fake call has no conversation: it shows its own ringing notification, and the service
        // goes the no-call way below.
        if (callHandler.isFakeCall()) callNotificationManager.notifyFakeCall()
        // conversationCall is read twice, and the !! below relies on it staying non-null between
        // the null check and the second read.
        if (callHandler.isExistCall() && callHandler.conversationCall != null) {
            val conversation = callHandler.conversationCall
            notifyCall(
                conversation!!,
                callHandler.currentCallState,
                callHandler.callType,
            )
            // show notification call
        } else {
            // With no call to show, the service still posts a call-ended notification through
            // startForeground, then removes it and stops itself, all within onCreate.
            callNotificationManager.checkAndCreateCallChannel()
            val notificationBuilder =
                NotificationCompat.Builder(this@SDKCallService, "CHANNEL_CALL_ID")
            isStartForeground = true
            notificationBuilder
                .setContentTitle(this@SDKCallService.getString(R.string.ms_call_ended))
                .setSmallIcon(MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_call_pip))

            // From Android Q, startForeground takes a service type; the camera and microphone
            // types passed here must be among those the manifest declares for this service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    1000000,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(1000000, notificationBuilder.build())
            }
            Timber.d("stopForeground onCreate")

            // true removes the foreground notification as the service leaves the foreground.
            stopForeground(true)
            stopSelf()
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        Timber.d("onStartCommand")
        // If the process is killed, the system does not recreate this service until it is started
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
        // Clears the callbacks so the listener manager and the conversation handler stop calling
        // into a destroyed service.
        SDKNotificationListenerManager.setCallNotificationCallback(null)
        conversationHandler.removeConversationChangePhoneNumberEvent(changePhoneNumberEvent)
        callNotificationScope.cancel()
    }

    /**
     * True on Android Q and later when the app lacks the draw-over-other-apps permission.
     */
    private fun isNotShowActivityFromBackground(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !Settings.canDrawOverlays(this)

    /**
     * Heads-up is needed only when the check above holds and the app is not in the foreground.
     */
    private fun isNeedShowHeadsUpNotification() =
        isNotShowActivityFromBackground() &&
            !AppLifeCycleManager.getInstance().isForeground

    override fun notifyCall(
        conversation: Conversation,
        callState: Int,
        callType: Int,
        bShowHeadsUpIfNeeded: Boolean,
    ) {
        // Clearing the avatar means the immediate post at the end of this coroutine goes out
        // without one; the IO job fills it in later.
        currentBitmap = null
        callNotificationScope.launch {
            if (currentBitmap == null) {
                val phoneNumber = conversation.getPhoneNumber(this@SDKCallService)
                if (phoneNumber != null) {
                    // Child job on IO; the parent does not wait for it, so for a conversation with
                    // a phone number the notification is posted twice: first without the avatar,
                    // then again with it once the load completes.
                    launch(Dispatchers.IO) {
                        val iconHeight =
                            resources.getDimensionPixelSize(
                                android.R.dimen.notification_large_icon_height,
                            )
                        val iconWidth =
                            resources.getDimensionPixelSize(
                                android.R.dimen.notification_large_icon_width,
                            )
                        var loadedBitmap: Bitmap? =
                            ImageShowManager.loadBitmapByPhoneNumber(
                                this@SDKCallService,
                                phoneNumber,
                                iconWidth,
                                iconHeight,
                            )
                        // A null load leaves the avatar-less notification from the first post in
                        // place.
                        if (loadedBitmap != null) {
                            loadedBitmap =
                                Utils.getRoundedCornerBitmap(
                                    loadedBitmap,
                                    Utils.convertDpToPx(R.dimen.ms_radius_avatar_notification, this@SDKCallService),
                                )
                            // Rechecks after the slow load, so an avatar that arrives for an ended
                            // or different call does not repost its notification.
                            if (CallHandler.getInstance(this@SDKCallService).isExistCall()) {
                                if (conversation == CallHandler.getInstance(this@SDKCallService).conversationCall) {
                                    currentBitmap = loadedBitmap
                                    // Switches back to Main before reposting, using the handler's
                                    // current state rather than the state passed to notifyCall.
                                    launch(Dispatchers.Main) {
                                        Timber.d("showNotificationCall by load bit map")
                                        showNotificationCall(
                                            conversation,
                                            CallHandler.getInstance(this@SDKCallService).currentCallState,
                                            callType,
                                            currentBitmap,
                                            bShowHeadsUpIfNeeded,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Timber.d("showNotificationCall by notifyCall")
            showNotificationCall(
                conversation,
                callState,
                callType,
                currentBitmap,
                bShowHeadsUpIfNeeded,
            )
        }
    }

    @SuppressLint("ForegroundServiceType")
    fun showNotificationCall(
        conversation: Conversation,
        callState: Int,
        callType: Int,
        bitmap: Bitmap?,
        bShowHeadsUpIfNeeded: Boolean = false,
    ) {
        // Runs in the SDK-wide scope, not callNotificationScope, so cancelling that scope in
        // onDestroy does not cancel a post already launched here. Every post uses the same
        // notification id, so each call replaces the shown notification rather than adding one.
        InstanceSDK.SDKCoroutineScope.launch(AppExecutors.getInstance().mainDispatcher) {
            val headsUpNotification =
                callNotificationManager.buildNotification(
                    conversation,
                    callState,
                    callType,
                    bitmap,
                    bShowHeadsUpIfNeeded,
                )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    1000000,
                    headsUpNotification.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(1000000, headsUpNotification.build())
            }
            // Recorded after posting; changePhoneNumberEvent compares conversation ids against it.
            currentIdCallShowing = conversation.id
        }
    }

    /**
     * Enters the foreground with a call-ended notification only if isStartForeground is false,
     * then clears the showing state, removes the notification and stops the service.
     */
    override fun cancel(conversation: Conversation) {
        Timber.d("cancel")
        Timber.d("stopForeground by cancel")
        callNotificationScope.launch {
            if (!isStartForeground) {
                val notificationBuilder =
                    NotificationCompat
                        .Builder(this@SDKCallService, "CHANNEL_CALL_ID")
                notificationBuilder
                    .setContentTitle(this@SDKCallService.getString(R.string.ms_call_ended))
                    .setSmallIcon(MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_call_pip))
                isStartForeground = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        1000000,
                        notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    )
                } else {
                    startForeground(1000000, notificationBuilder.build())
                }
            }
            // Reset here so a later start of the service sees the flag as false again.
            isStartForeground = false
            callHandler.isShowingHeadsUp = false
            currentIdCallShowing = -1
            stopForeground(true)
            stopSelf()
        }
    }

    /**
     * Maps a conversation id to an Int id: id 5 gives 1000005, and toInt keeps only the low 32
     * bits of the Long sum.
     */
    private fun getCallNotification(conversation: Conversation) =
        (conversation.id + 1000000).toInt()
}
