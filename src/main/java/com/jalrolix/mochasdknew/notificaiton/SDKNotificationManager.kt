/*
 * Posts the SDK's Android notifications: a silent progress notification while a chat video is
 * being processed, and an audible alert when a new user appears. A single instance, obtained
 * through getInstance, keeps the context it was first created with and uses it for the system
 * NotificationManager, resources and intents. Each posting method first makes sure its
 * notification channel exists on Android 8 and later, then builds a notification whose tap opens
 * MainChatActivity with a nested Bundle holding a conversation key and an action code. Video
 * notifications are identified by a fixed tag plus an id taken from the message time, so
 * showProcessingVideo updates and hideProcessingVideo cancels the same entry. New-user
 * notifications take their ids from a counter that grows with each call.
 */
package com.jalrolix.mochasdknew.notificaiton

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.ui.MainChatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The private constructor forces callers through getInstance, so every caller shares one counter
 * and one lazily fetched NotificationManager.
 */
class SDKNotificationManager private constructor(private val context: Context) {

    /**
     * Id for the next new-user notification; it starts again at ID_START_NOTIFY_APP only when a
     * new instance is created.
     */
    private var currentIdNotificationApp = ID_START_NOTIFY_APP
    /**
     * Used both by the notification builder, which drives vibration before Android 8, and by the
     * app channel, which drives it from Android 8 on.
     */
    val patternVibrate by lazy {
        longArrayOf(100, 100, 100, 100)
    }
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    companion object {
        const val NEW_USER_REQUEST_CODE = 1
        const val PROCESS_VIDEO_REQUEST_CODE = 2
        const val COMPRESS_VIDEO_CHANNEL = "compress_video_channel"
        private const val ID_START_NOTIFY_APP = 1000001
        private const val APP_NOTIFICATION_CHANNEL = "id_app_notification"
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: SDKNotificationManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from both constructing one. A
         * context passed after the first call is ignored.
         */
        fun getInstance(context: Context): SDKNotificationManager {
            return instance ?: synchronized(this) {
                instance ?: SDKNotificationManager(context).also {
                    instance = it
                }
            }
        }

        /**
         * From Android 12 (S) a PendingIntent must declare its mutability, so only there
         * FLAG_MUTABLE is added to the update flag.
         */
        fun getFlagUpdate(): Int {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }

    }

    fun showProcessingVideo(message: Message, conversation: Conversation) {
        checkAndCreateCompressVideoChannel()
        // The channel is created synchronously before the launch; building and posting then happen
        // on the main thread inside the SDK coroutine scope.
        InstanceSDK.sDKCoroutineScope.launch(Dispatchers.Main) {
            // Keeps the last four digits of the message time, e.g. 1700000012345 gives 2345.
            // hideProcessingVideo derives the same id, and messages whose times share those digits
            // share one notification.
            val idNotify = (message.time % 10000).toInt()
            val title = context.getString(R.string.ms_processing_video)
            // type 0: single chat, otherwise group chat
            val name = if (conversation.type == 0) {
                conversation.getPhoneNumber(context)?.showName
            } else {
                conversation.groupName
            }
            val content = context.getString(R.string.ms_processing_video_message, name)
            // Tapping opens MainChatActivity with the conversation key and the video-processing
            // action code packed in a nested Bundle.
            val intent = Intent(context, MainChatActivity::class.java).apply {
                putExtra("bundle_key", Bundle().apply {
                    putString("conversation_key", conversation.conversationKey)
                    putInt("action_key", PROCESS_VIDEO_REQUEST_CODE)
                })
            }
            // The conversation id as request code gives each conversation its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes its extras when the same request code is reused.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context, conversation.id.toInt(), intent, getFlagUpdate()
            )
            // Null sound, zero vibration, no defaults and minimum priority keep it silent before
            // Android 8. From Android 8 on, the low-importance channel decides this.
            val notification = NotificationCompat.Builder(context, COMPRESS_VIDEO_CHANNEL)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setProgress(100, message.progress, false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(MochaSDKManager.instance.getIconNotification(R.drawable.ms_ic_send))
                .setColor(ContextCompat.getColor(context, R.color.ms_colorMain))
                .setSound(null)
                .setVibrate(longArrayOf(0))
                .setDefaults(0)
            // Posting again with the same tag and id replaces the existing notification, which is
            // how later progress values update the bar in place.
            notificationManager.notify("compress_video", idNotify, notification.build())
        }
    }

    fun hideProcessingVideo(message: Message) {
        InstanceSDK.sDKCoroutineScope.launch(Dispatchers.Main) {
            checkAndCreateCompressVideoChannel()
            // Cancel must use the same tag and id pair that showProcessingVideo posted under, or
            // it removes nothing.
            notificationManager.cancel("compress_video", (message.time % 10000).toInt())
        }
    }

    private fun checkAndCreateCompressVideoChannel() {
        // Notification channels exist only from API 26, and the null lookup makes creation happen
        // just once per channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(COMPRESS_VIDEO_CHANNEL) == null) {
                val channel =
                    NotificationChannel(COMPRESS_VIDEO_CHANNEL, "compress video channel",
                        NotificationManager.IMPORTANCE_LOW
                    )
                channel.description = "compress video description"
                channel.enableLights(false)
                channel.setShowBadge(false)
                channel.enableVibration(false)
                channel.setSound(null, null)
                notificationManager.createNotificationChannel(channel)
            }

        }
    }

    fun notifyNewUser(phoneNumber: PhoneNumber, content: String) {
        val intent = Intent(context, MainChatActivity::class.java).apply {
            putExtra("bundle_key", Bundle().apply {
                putString("conversation_key", phoneNumber.jidNumber)
                putInt("action_key", 2)
            })
        }
        // Using the notification id as request code gives each new-user notification its own
        // PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context, currentIdNotificationApp, intent, getFlagUpdate()
        )
        // The channel must exist before notify, or the notification is not shown on Android 8 and
        // later.
        checkAndCreateChannelAppNotification()
        val notification = NotificationCompat.Builder(context, APP_NOTIFICATION_CHANNEL)
            .setContentTitle(MochaSDKManager.instance.applicationName
                ?: context.getString(R.string.ms_new_user))
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(MochaSDKManager.instance.getIconNotification(R.drawable.ms_ic_logout_sdk))
            .setColor(ContextCompat.getColor(context, R.color.ms_colorMain))
            .setSound(SettingHandler.getInstance(context).uriSoundNotification)
            .setVibrate(patternVibrate)
            .setDefaults(0)
        // A new tag-and-id pair on each call means every new-user alert stays as its own
        // notification instead of replacing the previous one.
        notificationManager.notify("notification new user", currentIdNotificationApp, notification.build())
        // Incremented only after posting, so the PendingIntent request code and the notification
        // id match for each alert.
        currentIdNotificationApp++
    }

    private fun checkAndCreateChannelAppNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(APP_NOTIFICATION_CHANNEL) == null) {
                val channel =
                    NotificationChannel(APP_NOTIFICATION_CHANNEL, "App Notification",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                channel.description = "App notification"
                channel.enableLights(true)
                channel.setShowBadge(true)
                channel.enableVibration(true)
                channel.vibrationPattern = (patternVibrate)
                // The sound URI is read once, at channel creation. From Android 8 on, a later
                // change in SettingHandler does not reach this channel's sound.
                channel.setSound(SettingHandler.getInstance(context).uriSoundNotification,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                notificationManager.createNotificationChannel(channel)
            }

        }
    }

}
