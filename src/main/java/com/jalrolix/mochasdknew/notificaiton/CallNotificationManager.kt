/*
 * Posts and cancels Android notifications for calls: one ongoing notification for the active call,
 * one for a fake call under its own id, and one missed-call notification per conversation under
 * the "miss_call" tag. A single process-wide instance registers in its initializer for
 * phone-number changes on conversations, and re-posts whichever call or missed-call notification
 * belongs to the changed conversation. Notification channels are created on Android O and later
 * just before they are used. Avatars are loaded with Glide on the AppExecutors dispatcher; call
 * notifications are posted first without one and posted again under the same id on the main thread
 * when the bitmap arrives, if the same conversation or fake call is still shown.
 * currentIdCallShowing, currentBitmap and isFakeCallShowing are the state that links these steps,
 * and the cancel methods reset it.
 */
package com.jalrolix.mochasdknew.notificaiton

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.listener.CallNotificationCallback
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.broadcast.DeclineCallBroadcast
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.fake_call.FakeCallActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton implementing CallNotificationCallback; the constructor is private, so getInstance is
 * the only way in, and the context passed on the first call is the one kept for every later call.
 */
class CallNotificationManager private constructor(private val context: Context) :
    CallNotificationCallback {
    companion object {
        internal const val CHANNEL_CALL_ID = "CHANNEL_CALL_ID"
        internal const val CHANNEL_MISS_CALL_ID = "CHANNEL_MISS_CALL_ID"
        /**
         * Android stores a channel under this id string once it is created, so changing the value
         * creates a new channel instead of changing the existing one.
         */
        internal const val CHANNEL_HEADS_UP_CALL_ID = "CHANNEL_HEAD_UP_CALL_ID"

        /**
         * Request codes keep PendingIntents for the same component apart. Extras are not part of
         * intent matching, so the full-screen intent (1000) and the answer intent (1001), both for
         * CallActivity, would otherwise resolve to one PendingIntent.
         */
        internal const val REQUEST_CODE_ANSWER = 1001
        internal const val REQUEST_CODE_DECLINE = 1002
        internal const val REQUEST_CODE_END_CALL = 1003
        internal const val REQUEST_CODE_CALL_BACK = 1004

        internal const val REQUEST_CODE_PENDING_CALL_ACTIVITY = 1000
        /**
         * 1000 * 1000 = 1,000,000. Every real-call notification is posted under this one id, so
         * each post replaces the last. getIdNotification offsets it by a conversation id for
         * call-again intents.
         */
        internal const val CALL_NOTIFICATION_ID = REQUEST_CODE_PENDING_CALL_ACTIVITY * 1000
        /**
         * Separate from CALL_NOTIFICATION_ID, so a fake-call notification and a real-call
         * notification can be shown at the same time.
         */
        internal const val ID_FAKE_CALL_NOTIFY = -10

        /**
         * Volatile plus the second check inside synchronized in getInstance mean two threads
         * racing on first use still create only one instance.
         */
        @Volatile
        private var instance: CallNotificationManager? = null

        fun getInstance(context: Context): CallNotificationManager =
            instance ?: synchronized(this) {
                instance ?: CallNotificationManager(context).also { instance = it }
            }
    }

    /**
     * Conversation ids that have a missed-call notification posted. The init listener reads this
     * list to re-post those notifications, and the cancel methods remove entries from it.
     */
    private val idsMissCallShowing by lazy {
        mutableListOf<Long>()
    }

    /**
     * conversationHandler is first used by init, so this lazy value is created during
     * construction.
     */
    private val conversationHandler by lazy { ConversationHandler.getInstance(context) }

    private val notificationManager by lazy { NotificationManagerCompat.from(context) }

    private val callHandler by lazy { CallHandler.getInstance(context) }

    /**
     * Avatar of the call or fake call on screen. It is cleared at the start of notifyCall and
     * notifyFakeCall so one caller's picture is not shown for the next.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * Set by notifyFakeCall and cleared by cancelFakeNotification. A fake-call avatar that
     * finishes loading after the cancel is dropped instead of re-posting the notification.
     */
    private var isFakeCallShowing = false
    /**
     * Uncaught exceptions from coroutines in callNotificationScope are printed instead of being
     * thrown. Because of the SupervisorJob, one failed job does not cancel the scope or its other
     * jobs.
     */
    private val handlerException =
        CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
    private val callNotificationScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main + handlerException)
    }

    /**
     * Id of the conversation whose call notification is posted, or -1 when there is none. Late
     * avatar loads and the phone-number listener compare against it.
     */
    private var currentIdCallShowing = -1L

    /**
     * When a conversation's phone numbers change, and a call for that conversation exists, the
     * call notification is rebuilt with the handler's current state and type so the new name
     * shows. Otherwise, any missed-call notification for that conversation is re-posted.
     */
    init {
        conversationHandler.addConversationChangePhoneNumberEvent { conv, listPhone ->
            if (currentIdCallShowing == conv.id && callHandler.isExistCall) {
                notifyCall(
                    conv,
                    callHandler.getCurrentCallState(),
                    callHandler.callType
                )
            } else {
                idsMissCallShowing.forEach {
                    if (it == conv.id)
                        // Walks the messages from the last index to the first. Each 502 call
                        // message found posts again under the same tag and conversation id, so
                        // those posts replace one another instead of stacking.
                        for (i in conv.messages.indices.reversed()) {
                            // 502: missed (timed out) call
                            if (conv.messages[i] is MochaCallMessage && conv.messages[i].callState == 502)
                                showMissCallNotification(
                                    conv,
                                    conv.messages[i].isVideoCall()
                                )

                        }
                }
            }
        }
    }

    /**
     * Example: callType 2, callState 180 and heads-up needed, with the heads-up channel missing,
     * creates that channel. If any of those tests fails, including when the heads-up channel
     * already exists, only the low-importance call channel is ensured.
     */
    private fun checkAndCreateCallChannel(callState: Int, callType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // incoming (2) call still ringing (180)
            if (callType == 2 && callState == 180 && isNeedShowHeadsUpNotification() && notificationManager.getNotificationChannel(
                    CHANNEL_HEADS_UP_CALL_ID
                ) == null
            ) {
                // IMPORTANCE_HIGH is what lets notifications on this channel peek as heads-up.
                // After a channel exists, Android keeps the user's settings for it, so these
                // setters only take effect on first creation.
                val notificationChannel =
                    NotificationChannel(
                        CHANNEL_HEADS_UP_CALL_ID,
                        "heads up call channel",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                notificationChannel.description = "heads up call notification channel"
                notificationChannel.enableVibration(true)
                // Standard Android pattern: wait 0 ms, vibrate 400 ms, pause 200 ms, vibrate 400
                // ms.
                notificationChannel.vibrationPattern =
                    longArrayOf(0, 400, 200, 400)
                notificationChannel.enableLights(true)
                notificationChannel.setShowBadge(true)
                notificationChannel.lightColor = Color.BLUE
                notificationManager.createNotificationChannel(notificationChannel)
            } else {
                // IMPORTANCE_LOW means no sound and no peeking, which suits an ongoing call that
                // only needs to stay in the shade.
                if (notificationManager.getNotificationChannel(CHANNEL_CALL_ID) == null) {
                    val notificationChannel =
                        NotificationChannel(
                            CHANNEL_CALL_ID,
                            "call channel",
                            NotificationManager.IMPORTANCE_LOW
                        )
                    notificationChannel.description = "call notification channel"
                    notificationChannel.enableLights(true)
                    notificationChannel.enableVibration(false)
                    notificationChannel.setShowBadge(true)
                    notificationChannel.lightColor = Color.BLUE
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }
    }

    /**
     * Same heads-up channel as above, without the call-type and state tests. buildNotification
     * calls this before building on CHANNEL_HEADS_UP_CALL_ID, because on Android O and later a
     * notification on a channel that does not exist is not shown.
     */
    private fun checkAndCreateHeadsUpChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
                CHANNEL_HEADS_UP_CALL_ID
            ) == null
        ) {
            val notificationChannel =
                NotificationChannel(
                    CHANNEL_HEADS_UP_CALL_ID,
                    "heads up call channel",
                    NotificationManager.IMPORTANCE_HIGH
                )
            notificationChannel.description = "heads up call notification channel"
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern =
                longArrayOf(0, 400, 200, 400)
            notificationChannel.enableLights(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.lightColor = Color.BLUE
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * buildNotification calls this on every build, so CHANNEL_CALL_ID exists before the caller
     * posts a builder that uses it.
     */
    fun checkAndCreateCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(
                    CHANNEL_CALL_ID
                ) == null
            ) {
                val notificationChannel =
                    NotificationChannel(
                        CHANNEL_CALL_ID,
                        "call channel",
                        NotificationManager.IMPORTANCE_LOW
                    )
                notificationChannel.description = "call notification channel"
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(false)
                notificationChannel.setShowBadge(true)
                notificationChannel.lightColor = Color.BLUE
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    /**
     * Posts the call notification at once and refreshes it with the avatar later. The outer
     * coroutine runs on Main and does not suspend between starting the avatar job and posting, so
     * the avatar-less post and the update of currentIdCallShowing always come before the avatar
     * job's main-thread block can run.
     */
    override fun notifyCall(conversation: Conversation, callState: Int, callType: Int, forceShowHeadsUp: Boolean) {
        currentBitmap = null
        callNotificationScope.launch {
            if (currentBitmap == null) {
                val phoneNumber = conversation.getPhoneNumber(context)
                launch(AppExecutors.getInstance().dispatcher) {
                    // load the partner avatar off the main thread, then refresh the call notification
                    val avatar = runCatching {
                        // submit().get() blocks its thread until Glide finishes, so it runs on the
                        // AppExecutors dispatcher. runCatching turns a failed load into null, and
                        // then nothing is re-posted.
                        Glide.with(context).asBitmap().load(avatarOf(phoneNumber)).submit().get()
                    }.getOrNull()
                    if (avatar != null) {
                        withContext(Dispatchers.Main) {
                            // Skips the update if the call was cancelled or another conversation
                            // took over during the load. The handler's current state is used
                            // instead of the passed callState because the call may have moved on,
                            // for example from ringing to connected.
                            if (currentIdCallShowing == conversation.id) {
                                currentBitmap = avatar
                                val notification =
                                    buildNotification(
                                        conversation,
                                        callHandler.getCurrentCallState(),
                                        callType,
                                        avatar
                                    ).setOngoing(true).build()
                                // Same id as the first post, so the avatar version replaces it in
                                // place.
                                notificationManager.notify(CALL_NOTIFICATION_ID, notification)
                            }
                        }
                    }
                }
            }
            val notification =
                buildNotification(conversation, callState, callType, currentBitmap, forceShowHeadsUp).setOngoing(
                    true
                ).build()
            notificationManager.notify(CALL_NOTIFICATION_ID, notification)
            currentIdCallShowing = conversation.id
        }
    }

    /**
     * Chooses channel, priority and actions from callType and callState, and returns the builder
     * without posting it. Side effects: it creates channels, sets callHandler.isShowingHeadsUp for
     * a ringing incoming call, and records the conversation in currentIdCallShowing. For outgoing
     * calls and incoming calls that are not ringing, isShowingHeadsUp is left as it was, and that
     * value still decides whether a content intent is set.
     */
    fun buildNotification(
        conversation: Conversation,
        callState: Int,
        callType: Int,
        bitmap: Bitmap?,
        forceShowHeadsUp: Boolean = false
    ): NotificationCompat.Builder {
        val intentAction = Intent(context, CallActivity::class.java)

        // Opens CallActivity when used as the full-screen intent, or as the tap target when no
        // heads-up is shown.
        val fullScreenPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                REQUEST_CODE_PENDING_CALL_ACTIVITY,
                intentAction,
                PendingIntent.FLAG_IMMUTABLE
            )
        // Uses the contact's showName, or the conversation key when there is no phone number or no
        // name.
        var namePartner = conversation.getPhoneNumber(context)?.showName ?: conversation.conversationKey

        // A single broadcast PendingIntent with end_call_key serves as both End call and Decline;
        // both actions send the same intent.
        val endCallPendingIntent = Intent(context, DeclineCallBroadcast::class.java).apply {
            val bundle = Bundle()
            bundle.putBoolean("end_call_key", true)
            putExtra("bundle_key", bundle)
        }.let { intent ->
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_END_CALL,
                intent,
                SDKNotificationManager.getFlagUpdate()
            )
        }
        val icon: Int
        val title: String
        // Every branch below assigns this builder before it is used.
        lateinit var mBuilder: NotificationCompat.Builder
        // 1: outgoing call
        if (callType == 1) {
            icon = MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_outgoing_call)
            title = context.getString(R.string.ms_outgoing_call)
            val action: NotificationCompat.Action =
                NotificationCompat.Action(
                    R.drawable.ms_ic_call,
                    context.getString(R.string.ms_end_call),
                    endCallPendingIntent
                )

            mBuilder =
                NotificationCompat.Builder(
                    context,
                    CHANNEL_CALL_ID
                )
                    .addAction(action)
        } else {
            icon = MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_incoming_call)
            title = context.getString(R.string.ms_incoming_call)
            // 180: ringing
            if (callState == 180) {
                // forceShowHeadsUp only counts from Android Q (API 29) up. Example: forced on API
                // 28 with the app in the background still gives the regular channel, because
                // isNeedShowHeadsUpNotification is false below API 29.
                mBuilder = when ((forceShowHeadsUp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || isNeedShowHeadsUpNotification()) {
                    true -> {
                        checkAndCreateHeadsUpChannel()
                        // Recorded on CallHandler so later steps know a full-screen heads-up is
                        // showing. The content-intent step below reads it, and the fake-call and
                        // cancel methods do too.
                        callHandler.isShowingHeadsUp = true
                        NotificationCompat.Builder(
                            context,
                            CHANNEL_HEADS_UP_CALL_ID
                        )
                            .setFullScreenIntent(
                                fullScreenPendingIntent,
                                true
                            ).setPriority(NotificationCompat.PRIORITY_MAX)
                    }
                    else -> {
                        callHandler.isShowingHeadsUp = false
                        NotificationCompat.Builder(
                            context,
                            CHANNEL_CALL_ID
                        ).setPriority(
                            NotificationCompat.PRIORITY_HIGH
                        )
                    }
                }

                // Carries is_answer_call_key inside bundle_key. Request code 1001 keeps it apart
                // from the full-screen intent to the same activity.
                val intentAnswer = Intent(context, CallActivity::class.java).apply {
                    val bundle = Bundle()
                    bundle.putBoolean("is_answer_call_key", true)
                    putExtra("bundle_key", bundle)
                }

                val answerPendingIntent: PendingIntent =
                    PendingIntent.getActivity(
                        context,
                        REQUEST_CODE_ANSWER,
                        intentAnswer,
                        SDKNotificationManager.getFlagUpdate()
                    )

                val actionDecline: NotificationCompat.Action =
                    NotificationCompat.Action(
                        R.drawable.ms_ic_call_pip,
                        context.getString(R.string.ms_decline_call),
                        endCallPendingIntent
                    )

                val actionAnswer: NotificationCompat.Action =
                    NotificationCompat.Action(
                        R.drawable.ms_ic_accept_call_pip,
                        context.getString(R.string.ms_answer_call),
                        answerPendingIntent
                    )

                // Actions appear in the order they are added: Answer, then Decline.
                mBuilder.addAction(actionAnswer)
                mBuilder.addAction(actionDecline)
            } else {
                val action: NotificationCompat.Action =
                    NotificationCompat.Action(
                        R.drawable.ms_ic_call,
                        context.getString(R.string.ms_end_call),
                        endCallPendingIntent
                    )
                mBuilder =
                    NotificationCompat.Builder(
                        context,
                        CHANNEL_CALL_ID
                    )
                        .addAction(action)
            }
        }
        // Runs after the builder is chosen, so the low-importance channel is in place before the
        // caller posts.
        checkAndCreateCallChannel()
        // 200 and above: call connected
        if (callState >= 200) {
            // callHandler.timeCallConnected is used as the chronometer base, so elapsed time
            // counts from connection and stays the same across re-posts, such as the avatar
            // refresh.
            mBuilder.setWhen(callHandler.timeCallConnected)
                .setShowWhen(true)
                .setUsesChronometer(true)
        }

        bitmap?.let {
            mBuilder.setLargeIcon(it)
        }
        // With a full-screen heads-up the notification gets no content intent. Otherwise tapping
        // it opens CallActivity through the full-screen PendingIntent.
        if (!callHandler.isShowingHeadsUp)
            mBuilder.setContentIntent(fullScreenPendingIntent)
        mBuilder.setContentTitle(namePartner)
            .setSmallIcon(icon)
            .setContentText(title).setCategory(NotificationCompat.CATEGORY_CALL)
        currentIdCallShowing = conversation.id
        return mBuilder
    }

    /**
     * Removes the call notification, whose id is the same for every conversation, and resets the
     * current id only if it belongs to this conversation. From the missed-call list only the entry
     * is dropped; the tagged missed-call notification stays posted unless cancelMissCall or
     * cancelAllMissCall removes it.
     */
    override fun cancel(conversation: Conversation) {
        callHandler.isShowingHeadsUp = false
        notificationManager.cancel(CALL_NOTIFICATION_ID)
        if (currentIdCallShowing == conversation.id) currentIdCallShowing = -1L
        // Stops after the first match. buildMissCallNotification only adds an id that is absent,
        // so at most one entry exists per conversation.
        for (i in idsMissCallShowing.indices) {
            if (idsMissCallShowing[i] == conversation.id) {
                idsMissCallShowing.removeAt(i)
                break
            }
        }
    }

    /**
     * Like cancel(conversation), but leaves the missed-call list untouched.
     */
    fun cancelById(convId: Long) {
        callHandler.isShowingHeadsUp = false
        // Cancels CALL_NOTIFICATION_ID, the id the call notification is posted under.
        notificationManager.cancel(CALL_NOTIFICATION_ID)
        if (currentIdCallShowing == convId) currentIdCallShowing = -1L
    }

    /**
     * Clears the call notification and current id for any conversation; isShowingHeadsUp keeps its
     * value.
     */
    fun cancel() {
        notificationManager.cancel(CALL_NOTIFICATION_ID)
        currentIdCallShowing = -1L
    }

    override fun notifyCallOnGoing(conversation: Conversation, callState: Int, callType: Int, forceShowHeadsUp: Boolean) {

    }

    /**
     * The partner's picture: the local copy when there is one, else the server URL (empty when the
     * partner has no avatar, which makes the load fail and the notification go without one).
     */
    private fun avatarOf(phoneNumber: PhoneNumber?): String? {
        if (phoneNumber == null) return null
        if (!phoneNumber.avatarLocal.isNullOrEmpty()) return phoneNumber.avatarLocal
        return Utils.getAvatarUrl(phoneNumber.lastChangeAvatar, phoneNumber.jidNumber, context)
    }

    /**
     * Unlike notifyCall, it waits for the avatar and posts once. The coroutine suspends on Main
     * while the bitmap loads on the AppExecutors dispatcher, then builds and posts; a failed load
     * posts without a large icon.
     */
    override fun showMissCallNotification(conversation: Conversation, isVideoCall: Boolean) {
        checkAndCreateMissCallChannel()
        callNotificationScope.launch {
            // load the partner avatar off the main thread before showing the notification
            val bitmap = withContext(AppExecutors.getInstance().dispatcher) {
                runCatching {
                    Glide.with(context).asBitmap()
                        .load(avatarOf(conversation.getPhoneNumber(context))).submit().get()
                }.getOrNull()
            }
            buildMissCallNotification(conversation, bitmap, isVideoCall)
        }
    }

    /**
     * Lint's notification-permission check on notify is silenced for this method.
     */
    @SuppressLint("MissingPermission")
    private fun buildMissCallNotification(
        conv: Conversation,
        bitmap: Bitmap?,
        isVideoCall: Boolean
    ) {
        // Tapping opens MainChatActivity with the conversation key and action_key 2. Request code
        // conv.id.toInt() gives each conversation its own PendingIntent, so updating one does not
        // overwrite another's extras.
        val pendingIntent =
            Intent(context, MainChatActivity::class.java).apply {
                val bundle = Bundle()
                bundle.putString(
                    "conversation_key",
                    conv.conversationKey
                )
                bundle.putInt("action_key", 2)
                putExtra("bundle_key", bundle)
            }.let { intent ->
                PendingIntent.getActivities(
                    context,
                    conv.id.toInt(),
                    arrayOf(intent),
                    SDKNotificationManager.getFlagUpdate()
                )
            }

        // Call again starts CallActivity in a new task with the partner number and video flag.
        // Example: conversation id 7 gives request code getIdNotification(7) = 1,000,007, which is
        // apart from 1000 and 1001 and from other conversations.
        val callAgainPendingIntent =
            Intent(context, CallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_FROM_BACKGROUND)
                val bundle = Bundle()
                bundle.putInt("action_key", 2)
                bundle.putBoolean("is_video_key", isVideoCall)
                bundle.putString("partner_number_key", conv.conversationKey)
                putExtra("bundle_key", bundle)
            }.let { intent ->
                PendingIntent.getActivity(
                    context,
                    getIdNotification(conv.id.toInt()),
                    intent,
                    SDKNotificationManager.getFlagUpdate()
                )
            }

        val actionCallBack = NotificationCompat.Action(
            R.drawable.ms_ic_call,
            context.getString(R.string.ms_action_call_again),
            callAgainPendingIntent
        )

        val title = context.getString(R.string.ms_miss_call)
        val description =
            conv.getPhoneNumber(context)?.showName ?: conv.conversationKey

        val builder =
            NotificationCompat.Builder(
                context,
                CHANNEL_MISS_CALL_ID
            )
                .addAction(actionCallBack)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setSmallIcon(
                    MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_miss_call)
                )
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        val notification = builder.build()
        // Plain assignment replaces any flags the builder set with FLAG_AUTO_CANCEL alone, so
        // tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL

        // Android identifies a notification by tag plus id. The "miss_call" tag keeps these apart
        // from the untagged call and fake-call ids even when the numbers match, for example a
        // conversation whose narrowed id is -10.
        notificationManager.notify("miss_call", conv.id.toInt(), notification)
        // Keeps the list free of duplicates, which the single removal in cancel(conversation)
        // relies on.
        if (!idsMissCallShowing.contains(conv.id)) idsMissCallShowing.add(conv.id)
    }

    /**
     * High importance with vibration so a missed call alerts the user; a red light sets it apart
     * from the blue call channels.
     */
    private fun checkAndCreateMissCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
                CHANNEL_MISS_CALL_ID
            ) == null
        ) {
            val notificationChannel =
                NotificationChannel(
                    CHANNEL_MISS_CALL_ID,
                    "miss call channel",
                    NotificationManager.IMPORTANCE_HIGH
                )
            notificationChannel.description = "miss call notification channel"
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.lightColor = Color.RED
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * From API 29 Android limits starting activities from the background, and holding overlay
     * permission is one of the exemptions. This returns true only when the limit applies and that
     * permission is missing.
     */
    fun isNotShowActivityFromBackground(): Boolean {
        return Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(context)
    }

    /**
     * Example: API 30, no overlay permission and the app in the background gives true; the same
     * device with the app in the foreground gives false.
     */
    fun isNeedShowHeadsUpNotification(): Boolean {
        return isNotShowActivityFromBackground() && !AppLifeCycleManager.getInstance().isForeground
    }

    // fake call
    fun notifyFakeCall() {
        // Posts the fake-call notification at once with no avatar, then tries to add one. The
        // launch below is dispatched through Main, so it runs after this method has already posted
        // at the end.
        currentBitmap = null
        isFakeCallShowing = true
        // Passing callType 2 makes a ringing fake call create the heads-up channel when needed,
        // because showNotificationFakeCall creates no channels itself.
        checkAndCreateCallChannel(callHandler.getCurrentCallState(), 2)
        if (currentBitmap == null) {
            callNotificationScope.launch {
                callHandler.getFakeCallAvatar()?.let { avatar ->
                    launch(AppExecutors.getInstance().dispatcher) {
                        // load the fake caller avatar off the main thread, then refresh the notification
                        val bitmap = runCatching {
                            Glide.with(context).asBitmap().load(avatar).submit().get()
                        }.getOrNull()
                        if (bitmap != null) {
                            withContext(Dispatchers.Main) {
                                // If cancelFakeNotification ran during the load, the bitmap is
                                // dropped so the cancelled notification is not posted again.
                                if (isFakeCallShowing) {
                                    currentBitmap = bitmap
                                    showNotificationFakeCall(bitmap)
                                }
                            }
                        }
                    }
                }
            }
        }
        showNotificationFakeCall(currentBitmap)
    }

    /**
     * Builds and posts the fake-call notification under ID_FAKE_CALL_NOTIFY with FakeCallActivity
     * as the target. The name comes from CallHandler, with an empty string when there is none.
     * State 180 gives Answer and Decline with the same heads-up choice as a real ringing call; any
     * other state gives End call.
     */
    private fun showNotificationFakeCall(bitmap: Bitmap? = null) {
        val intentAction = Intent(context, FakeCallActivity::class.java)

        // Same request code as the real call's full-screen intent, but a different component, so
        // the two are separate PendingIntents.
        val fullScreenPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                REQUEST_CODE_PENDING_CALL_ACTIVITY,
                intentAction,
                PendingIntent.FLAG_IMMUTABLE
            )
        val callState = callHandler.getCurrentCallState()
        val namePartner = callHandler.getFakeCallName() ?: ""
        lateinit var mBuilder: NotificationCompat.Builder
        // end_call_key is a plain extra here, not inside bundle_key. Extras do not affect
        // matching, so this and the real-call end intent share component and request code 1003 and
        // resolve to one PendingIntent.
        val endCallPendingIntent = Intent(context, DeclineCallBroadcast::class.java).apply {
            putExtra("end_call_key", true)
        }.let { intent ->
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_END_CALL,
                intent,
                SDKNotificationManager.getFlagUpdate()
            )
        }
        val icon: Int = MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_incoming_call)
        val title: String = context.getString(R.string.ms_incoming_call)
        // 180: ringing
        if (callState == 180) {
            mBuilder = when (isNeedShowHeadsUpNotification()) {
                    true -> {
                        callHandler.isShowingHeadsUp = true
                        NotificationCompat.Builder(
                            context,
                            CHANNEL_HEADS_UP_CALL_ID
                        ).setFullScreenIntent(
                            fullScreenPendingIntent,
                            true
                        ).setPriority(NotificationCompat.PRIORITY_MAX)
                    }
                    else -> {
                        callHandler.isShowingHeadsUp = false
                        NotificationCompat.Builder(context, CHANNEL_CALL_ID).setPriority(
                            NotificationCompat.PRIORITY_HIGH
                        )
                    }
                }

            // is_answer_call_key is set both inside bundle_key and as a top-level extra.
            val intentAnswer = Intent(context, FakeCallActivity::class.java).apply {
                val bundle = Bundle()
                bundle.putBoolean("is_answer_call_key", true)
                putExtra("bundle_key", bundle)
                putExtra("is_answer_call_key", true)
            }

            val answerPendingIntent: PendingIntent =
                PendingIntent.getActivity(
                    context,
                    REQUEST_CODE_ANSWER,
                    intentAnswer,
                    SDKNotificationManager.getFlagUpdate()
                )

            val actionDecline: NotificationCompat.Action =
                NotificationCompat.Action(
                    R.drawable.ms_ic_call,
                    context.getString(R.string.ms_decline_call),
                    endCallPendingIntent
                )

            val actionAnswer: NotificationCompat.Action =
                NotificationCompat.Action(
                    R.drawable.ms_ic_call,
                    context.getString(R.string.ms_answer_call),
                    answerPendingIntent
                )

            mBuilder.addAction(actionAnswer)
            mBuilder.addAction(actionDecline)
        } else {
            val action: NotificationCompat.Action =
                NotificationCompat.Action(
                    R.drawable.ms_ic_call,
                    context.getString(R.string.ms_end_call),
                    endCallPendingIntent
                )
            mBuilder =
                NotificationCompat.Builder(
                    context,
                    CHANNEL_CALL_ID
                )
                    .addAction(action)
            // 200: connected
            if (callState == 200)
                // Only at exactly 200 does the notification show a time, and it is the moment of
                // this post. Each re-post moves it, and no chronometer runs.
                mBuilder.setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
        }
        bitmap?.let {
            mBuilder.setLargeIcon(it)
        }

        if (!callHandler.isShowingHeadsUp)
            mBuilder.setContentIntent(fullScreenPendingIntent)

        mBuilder.setContentTitle(namePartner)
            .setSmallIcon(icon)
            .setContentText(title).setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)

        // Always posted under -10, separate from CALL_NOTIFICATION_ID.
        notificationManager.notify(
            ID_FAKE_CALL_NOTIFY,
            mBuilder.build()
        )
    }

    /**
     * currentBitmap and isFakeCallShowing are cleared before the cancel, so an avatar load still
     * running for the fake call will not post it again.
     */
    fun cancelFakeNotification() {
        currentBitmap = null
        isFakeCallShowing = false
        callHandler.isShowingHeadsUp = false
        notificationManager.cancel(ID_FAKE_CALL_NOTIFY)
    }

    /**
     * When a heads-up is showing it is removed first. notifyFakeCall then posts again, re-checking
     * heads-up against the current foreground state and call state. Otherwise the new post simply
     * replaces the old one under the same id.
     */
    fun checkCancelHeadsUpFakeCall() {
        if (callHandler.isShowingHeadsUp)
            notificationManager.cancel(ID_FAKE_CALL_NOTIFY)
        notifyFakeCall()
    }

    /**
     * Uses the same tag and narrowed id as buildMissCallNotification. On a MutableList<Long>,
     * remove(c.id) removes the element, not an index.
     */
    fun cancelMissCall(c: Conversation) {
        notificationManager.cancel("miss_call", c.id.toInt())
        idsMissCallShowing.remove(c.id)
    }

    /**
     * The id list is emptied, so a later phone number change does not re-post them.
     */
    fun cancelAllMissCall() {
        // Each id is narrowed with toInt() as when it was posted, so the tag and id match the
        // shown notification.
        for (notifyId in idsMissCallShowing) {
            notificationManager.cancel("miss_call", notifyId.toInt())
        }
        idsMissCallShowing.clear()
    }

    /**
     * Example: uniqueId 42 gives 1,000,000 + 42 = 1,000,042, above the fixed request codes near
     * 1000.
     */
    private fun getIdNotification(uniqueId: Int) : Int {
        return CALL_NOTIFICATION_ID + uniqueId
    }
}
