/*
 * Builds and posts chat notifications for conversations, including reaction notices, and tracks
 * which messages each notification shows. The singleton registers itself with the message and
 * conversation handlers when it is constructed, so their callbacks drive the show and cancel
 * paths. showMessageNotification checks isShowNotification and fixes the conversation's
 * startIdShowNotification window. It then works on an IO coroutine: it rebuilds the channel when
 * the settings changed, builds the style through buildStyleMessage and buildMessageStyleAndroidN,
 * and posts on the main dispatcher. Rounded avatars are cached in a synchronized map, and
 * mapConversationShowing records posted conversations so later cancels and rebuilds can reach
 * them.
 */
package com.jalrolix.mochasdknew.notificaiton

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.ConversationHandlerListener
import com.jalrolix.core.listener.MessageNotificationListener
import com.jalrolix.core.model.ReactionInfoNotification
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.broadcast.ReplyBroadcast
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections
import kotlin.math.roundToLong

class MessageNotificationManager private constructor(private val context: Context) :ConversationHandlerListener,
    MessageNotificationListener {
    /**
     * Posting and cancelling both pass through this offset, so the two ids always match:
     * conversation id 5 becomes notification id 1005. Callers narrow Long conversation ids with
     * toInt before calling it.
     */
    fun getIdNotification(id:Int):Int{
        return id + 1000
    }
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance : MessageNotificationManager? = null
        /**
         * Double-checked locking on the companion. Only the context from the first call is kept;
         * later calls ignore their context argument.
         */
        fun getInstance(context: Context) : MessageNotificationManager{
            return instance ?: synchronized(this) {
                instance ?: MessageNotificationManager(context).also {
                    instance = it
                }
            }
        }
        val CONVERSATION_ID = "conversation_id_key"
        /**
         * Result key of the RemoteInput attached to the reply action. The reply text comes back to
         * ReplyBroadcast under this key.
         */
        val KEY_TEXT_REPLY = "key_text_reply"
    }
    /**
     * Maps conversation id to the Conversation last posted. Posting writes to it on the main
     * dispatcher, and cancelNotification and cancelAll remove entries. The phone-number-change
     * callback reads it to pick which notifications to rebuild.
     */
    private val mapConversationShowing: MutableMap<Long,Conversation> by lazy { mutableMapOf() }
    private val notificationManagerCompat: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(context)
    }
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Synchronized because the IO coroutine writes to it while cancelNotification removes entries
     * on the caller's thread. Large icons are keyed by conversation key, and per-sender
     * MessagingStyle icons are keyed by jid number.
     */
    private val mapBitmapRounded: MutableMap<String,Bitmap> by lazy { Collections.synchronizedMap(mutableMapOf<String,Bitmap>()) }
    private val messageHandler: MessageHandler by lazy {
        MessageHandlerImp.getInstance(context)
    }
    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(context)
    }
    /**
     * Read once at construction. buildMessageStyleAndroidN uses these to size sender avatars,
     * while the large-icon branch of showMessageNotification reads its own local copies.
     */
    private val largeIconHeight =
        context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
    private val largeIconWidth =
        context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
    private val reengAccountHandler : ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }
    private val contactHandler : ContactHandler by lazy {
        ContactHandler.getInstance(context)
    }

    //<editor-fold defaultstate="collapsed" desc="Channel notification">
    private var currentMessageChannelID: Int
    /**
     * Two-character flags, sound then vibrate, that the current channel was built with. The
     * default "11" matches the preference defaults of true for both.
     */
    private var oldSettingChannel: String

    //</editor-fold>
    init{
        // The instance registers itself while still in init. From then on, new messages and
        // reactions arrive through the MessageNotificationListener overrides.
        messageHandler.setShowMessageNotificationCallBack(this)
        // A phone-number change rebuilds only a notification that is already showing. The message
        // argument is null, so the existing window start is kept.
        conversationHandler.addConversationChangePhoneNumberEvent { conversation, numberChange ->
           mapConversationShowing[conversation.id]?.let {
                showMessageNotification(it,null)
            }
        }
        conversationHandler.addConversationChangeListener(this)

        currentMessageChannelID =
            SharePreferenceUtil.getInstance(context).getInt("message_channel_id")
        oldSettingChannel =
            SharePreferenceUtil.getInstance(context).getString("setting_channel_message") ?: "11"
    }
    /**
     * Reactions are stored as ReactionInfoNotification entries whose index is the last message id
     * plus 0.5. This sorts each reaction just after the message that was newest when it arrived:
     * last id 41 gives 41.5, which falls between 41 and 42. An empty message list gives 0.5.
     */
    override fun showReactionNotification(sender: String, message: Message, conversation: Conversation) {

        if(!isShowNotification(conversation))
            return

        if(conversation.listReactionInfo == null){
            conversation.listReactionInfo = mutableListOf()
        }
        val indexMessage =
            if (conversation.messages.lastIndex >=0)
            conversation.messages[conversation.messages.lastIndex].id  + 0.5f
            else 0.5f
        (conversation.listReactionInfo as? MutableList)?.add(ReactionInfoNotification(indexMessage,TimerHelper.getCurrentTime(),sender ))
        // When no window is open, it starts at the reacted message: index 41.5 minus 0.5 rounds to
        // 41. For an empty list, 0.5 gives a start of 0.
        if (conversation.startIdShowNotification < 0L){
            conversation.startIdShowNotification = (indexMessage - 0.5f).roundToLong()
        }
        showMessageNotification(conversation,null)
    }

    /**
     * The message is null when an existing notification is rebuilt. In that case the window is
     * left as it is, and nothing posts unless a window is already open.
     */
    override fun showMessageNotification(conversation: Conversation,message: Message?) {
        if(!isShowNotification(conversation))
            return
        if (message != null){
            // A message with a negative id takes the id of the last list entry plus one before
            // the window start is set from it.
            if (message.id < 0 && conversation.messages.isNotEmpty()){
                message.id = conversation.messages[conversation.messages.lastIndex].id + 1
            }
            // Only the first message after the window was cleared sets the start. Later messages
            // leave it in place, so the notification builds up every message since then.
            if (conversation.startIdShowNotification < 0L){
                conversation.startIdShowNotification = message.id
            }
        }
        // The rest runs on IO, reading conversation fields at that later time. A cancel or a
        // failed isShowNotification in between can reset the window to -1 before this point.
        InstanceSDK.SDKCoroutineScope.launch(Dispatchers.IO) {
            val vibrate =  SharePreferenceUtil.getInstance(context)
                .settingPreferences.getBoolean("message_notification_vibrate",true)
            val sound =  SharePreferenceUtil.getInstance(context)
                .settingPreferences.getBoolean("message_notification_sound",true)
            // sound flag followed by vibrate flag, e.g. "11"
            val channelSetting = (if (sound) "1" else "0" )+ if (vibrate) "1" else "0"
            // Without an open window there is nothing to list, so nothing is posted. This covers a
            // rebuild with a null message when startIdShowNotification is -1.
            if (conversation.startIdShowNotification < 0L){
               return@launch
            }
            var channel : NotificationChannel? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                channel = notificationManager.getNotificationChannel("$currentMessageChannelID")
            }
            // A channel's sound and vibration cannot be changed once it exists, so a new one is
            // created instead. createChannelMessage increments currentMessageChannelID, which the
            // builder below reads, so the notification goes to the new channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (channel == null || oldSettingChannel != channelSetting)){
                if (oldSettingChannel != channelSetting){
                    oldSettingChannel = channelSetting
                    // The new flag string is stored only when it differs. A missing channel with
                    // unchanged flags is recreated without writing it again.
                    SharePreferenceUtil.getInstance(context).preference.edit().putString(
                        "setting_channel_message",oldSettingChannel).apply()
                }
                createChannelMessage(sound,vibrate)
            }


            val notification : NotificationCompat.Builder

            val resultIntent = Intent(context, MainChatActivity::class.java)
            val bundle = Bundle()

            // The conversation key is put in the activity bundle only when hide is not positive.
            if (conversation.hide <= 0) {
                bundle.putString("conversation_key", conversation.conversationKey)
            }
            bundle.putInt("action_key", 2)
            resultIntent.putExtra("bundle_key", bundle)

            // Intents to the same activity compare equal even when their extras differ. A distinct
            // request code per conversation keeps one conversation's PendingIntent from replacing
            // another's.
            val requestCode: Int = conversation.id.toInt()
            val pendingIntent = PendingIntent.getActivities(context, requestCode, arrayOf(resultIntent), SDKNotificationManager.getFlagUpdate())

            val iconNotification = MochaSDKManager.getInstance().getIconNotification(R.drawable.ms_ic_send)

            notification = NotificationCompat.Builder(context, "$currentMessageChannelID")
                .setSmallIcon(iconNotification)
                .setPriority(if (!sound && !vibrate) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .setColor(ContextCompat.getColor(context, R.color.ms_colorMain))
            // Message content is shown only when the conversation is not hidden and
            // previewMessageNotification is non-zero. Otherwise the generic "new message" text and
            // the application name are used.
            if (conversation.hide <= 0 && SettingHandler.getInstance(context).previewMessageNotification != 0)
            {
                val style = buildStyleMessage(conversation)
                if (style != null)
                    notification.setStyle(style)
                else{
                    cancelNotification(conversation.id.toInt())
                    return@launch
                }
                // With no messages the when-time and sort key are left unset. The sort key is
                // compared as a string: MAX_VALUE minus an epoch-millis time gives 19 digits, so
                // newer messages get smaller keys and sort first. For example, time 1700000000000
                // gives 9223370336854775807.
                if (conversation.messages.isNotEmpty())
                    notification.setWhen(conversation.messages[conversation.messages.lastIndex].time)
                        .setSortKey("" + (Long.MAX_VALUE - conversation.messages[conversation.messages.lastIndex].time))
                notification.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setGroupSummary(false)
            }
            else
            {
                notification.setContentText(context.getString(R.string.ms_you_have_new_msg))
                    .setContentTitle(MochaSDKManager.getInstance().applicationName)
            }
            /*reset sound notification*/
            if (sound) {
                // On devices without channels, sound and vibration come from these builder calls
                // rather than from the channel.
                notification.setSound(SettingHandler.getInstance(context).uriSoundNotification)
            } else {
                notification.setSound(null)
            }
            /*reset vibrate notification*/
            if (vibrate) {
                notification.setVibrate(SDKNotificationManager.getInstance(context).patternVibrate)
            } else {
                // A single zero-length pattern rather than null, used when vibration is turned
                // off.
                notification.setVibrate(longArrayOf(0L))
            }
            // Reply actions are added for conversation types 0 and 1 only. The broadcast carries
            // the conversation key in "bundle_key", and its request code is the conversation id,
            // matching the content intent.
            if (conversation.hide <= 0 && (conversation.type == 1 || conversation.type == 0)) {
                val replyLabel: String = context.getString(R.string.ms_reply)
                val remoteInput: RemoteInput = RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build()
                val resultIntentReply = Intent(context, ReplyBroadcast::class.java)
                val bundleReceiver = Bundle()
                bundleReceiver.putString("conversation_key", conversation.conversationKey)
                resultIntentReply.putExtra("bundle_key", bundleReceiver)

                val replyPendingIntent = PendingIntent.getBroadcast(context, conversation.id.toInt(), resultIntentReply, SDKNotificationManager.getFlagUpdate())
                val action: NotificationCompat.Action =
                    NotificationCompat.Action.Builder(R.drawable.ms_ic_send, context.getString(R.string.ms_reply), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build()
                notification.addAction(action)
            }
            // Only type 1 with a negative hide value is grouped, using its conversation key as the
            // group. GROUP_ALERT_ALL lets each update in the group alert.
            if (conversation.hide < 0 && conversation.type == 1) {
                notification.setGroup(conversation.conversationKey)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            }

            // A large icon is attached for type 1 conversations, or on devices below API 24, and
            // only when hide is negative. The rounded bitmap is cached under the conversation key
            // so later updates skip loading it again.
            if (conversation.hide < 0 && (conversation.type == 1 || Build.VERSION.SDK_INT < 24)) {
                val largeIconHeight =
                    context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
                val largeIconWidth =
                    context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)

                if (mapBitmapRounded[conversation.conversationKey] == null) {
                    var bitmap : Bitmap? = null
                    if(conversation.type == 1) {
                        bitmap = AvatarLoaderManager.getInstance().getBitmapConversationGroup(conversation)
                    }
                    else if(conversation.type == 0){
                        // Type 0 looks the avatar up through the contact entry for the
                        // conversation key. The `!!` throws when that key is null.
                        bitmap = ImageShowManager.loadBitmapByPhoneNumber(context,
                            ContactHandler.getInstance(context).findPhoneNumberByPhone(conversation.conversationKey!!), largeIconWidth, largeIconHeight)
                        if (bitmap != null){
                            val resBitmapRounded = Utils.getRoundedCornerBitmap(
                                bitmap!!, Utils.convertDpToPx(
                                    R.dimen.ms_radius_avatar_notification,context)
                            )
                            notification.setLargeIcon(resBitmapRounded)
                            mapBitmapRounded[conversation.conversationKey] = resBitmapRounded
                        }
                    }else if(conversation.type == 2){
                        // Type 2 loads the official avatar from the conversation's avatar field.
                        bitmap = ImageShowManager.loadBitmapOfficial(context,conversation.avatar,conversation.conversationKey)
                    }
                    if (bitmap != null){
                        val resBitmapRounded = Utils.getRoundedCornerBitmap(
                            bitmap, Utils.convertDpToPx(
                                R.dimen.ms_radius_avatar_notification,context)
                        )
                        notification.setLargeIcon(resBitmapRounded)
                        mapBitmapRounded[conversation.conversationKey] = resBitmapRounded
                    }
                } else {
                    val bitmap = mapBitmapRounded[conversation.conversationKey!!]
                    bitmap?.let { notification.setLargeIcon(it) }
                }
            }
            // Below API 24, the title is the contact's display name for type 0 (empty when no
            // contact is found) and the group name otherwise. The body text comes from the newest
            // message in the list.
            if (Build.VERSION.SDK_INT < 24) {
                val phone: PhoneNumber?
                val title : String?= if (conversation.type == 0) {
                    phone = contactHandler.findPhoneNumberByPhone(conversation.conversationKey)
                    phone?.showName ?: ""
                } else {
                    conversation.groupName
                }
                notification.setContentTitle(title).setContentText(Utils.getContentMessageFull(conversation.messages[conversation.messages.lastIndex], context, "", false))
            }

            // The post and the map entry both happen on the main dispatcher. A conversation is
            // recorded only once it has actually been posted.
            launch(Dispatchers.Main) {
                notificationManagerCompat.notify(getIdNotification(conversation.id.toInt()), notification.build())
                mapConversationShowing[conversation.id] = conversation
            }
        }
    }

    /**
     * Walks from newest to oldest and stops at the first message whose id is below the window
     * start. Id -1 is exempt from that check. The walk also stops once 10 entries are collected,
     * skipping messages with direction 0 and call or video-call messages. All stored reactions are
     * appended afterwards, so the list can hold more than 10 entries.
     */
    private fun buildStyleMessage(conversation: Conversation): NotificationCompat.Style? {
        var style: NotificationCompat.Style? = null
        val listShowMessageAndReaction = mutableListOf<Any>()
        for (index in conversation.messages.lastIndex downTo 0){
            val item = conversation.messages[index]
            if (item.id != -1L && item.id < conversation.startIdShowNotification || listShowMessageAndReaction.size >= 10){
                break;
            }
            if (item.direction != 0  && item.messageType !=  Message.CALL && item.messageType !=  Message.VIDEO_CALL){
                listShowMessageAndReaction.add(item)
            }
        }
        //configuration list reaction info
        if (conversation.listReactionInfo != null){
            listShowMessageAndReaction.addAll(conversation.listReactionInfo!!)
        }
        if (listShowMessageAndReaction.isNotEmpty()){
            // Sorts messages by id and reactions by their fractional index into one ascending
            // timeline. For example, 42, 41.5, 40 and 41 become 40, 41, 41.5, 42.
            listShowMessageAndReaction.sortWith { item1, item2 ->
                val value1 = if (item1 is Message) item1.id.toFloat() else (item1 as ReactionInfoNotification).index
                val value2 = if (item2 is Message) item2.id.toFloat() else (item2 as ReactionInfoNotification).index
                if (value1 <= value2)
                    return@sortWith -1
                else
                    return@sortWith 1
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val list = listShowMessageAndReaction.map {
                var message : String
                val time : Long
                val number : PhoneNumber
                if(it is Message)
                {
                    // When no contact is found, a PhoneNumber is built from the raw sender number
                    // so the entry still has a key and name.
                    number =
                        contactHandler.findPhoneNumberByPhone(it.senderNumber)
                            ?: PhoneNumber(it.senderNumber)
                    val title = number.showName

                     message =
                        Utils.getContentMessageFull(it, context, conversation.groupName, false)
                            ?: ""
                    time = it.time
                }
                else{
                        it as ReactionInfoNotification
                        time = it.time
                        number =contactHandler.findPhoneNumberByPhone(it.sender)
                            ?: PhoneNumber(it.sender)
                    val title = number.showName
                        // In group conversations (type 1) the reaction text names the reacting
                        // sender. In other types it uses the generic reaction string.
                        message = if (conversation.type == 1) context.getString(R.string.ms_react_message_notification_sender, title) else context.getString(R.string.ms_react_message_notification)
                }
                buildMessageStyleAndroidN(number,message,time,conversation)
            }
            // The MessagingStyle user is keyed by this account's own number.
            val key = reengAccountHandler.myNumber
            val name = context.getString(R.string.ms_you)
            val person = Person.Builder().setKey(key).setName(name).setIcon(null).build()
            // also, not apply: NotificationCompat.Style has a member apply(builder) that would win.
            style = NotificationCompat.MessagingStyle(person)
                .also { messagingStyle ->
                    if (conversation.type == 1) {
                        messagingStyle.setConversationTitle(conversation.groupName)
                        messagingStyle.setGroupConversation(true)
                    }
                    list.forEach {
                        messagingStyle.addMessage(it)
                    }
                }
        } else {
            // Below API N, each entry becomes one text line. Group lines are prefixed with the
            // sender's name, falling back to the raw number.
            val inboxStyle = NotificationCompat.InboxStyle()
            style = inboxStyle
            listShowMessageAndReaction.forEach {
                val message : String
                val title : String
                if(it is Message) {
                    val number = contactHandler.findPhoneNumberByPhone(it.senderNumber)
                    title =  number?.showName ?: it.senderNumber
                    message = Utils.getContentMessageFull(it, context, conversation.groupName, false) ?: ""
                }else{
                    it as ReactionInfoNotification
                    val number = contactHandler.findPhoneNumberByPhone(it.sender)
                    title =  number?.showName ?: it.sender
                    message = if (conversation.type == 1) context.getString(R.string.ms_react_message_notification_sender, title) else context.getString(R.string.ms_react_message_notification)
                }
                if (conversation.type == 1)
                    inboxStyle.addLine("$title: $message")
                else
                    inboxStyle.addLine(message)
            }
        }
        return style
    }

    /**
     * Builds one MessagingStyle entry. The Person is keyed by the sender's jid number and named
     * with the group name for type 2, or the sender's display name otherwise. Its icon is the
     * cached rounded avatar when there is one. Otherwise a newly loaded avatar is rounded and
     * cached. Failing that, type 2 gets the application icon and other types get no icon.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun buildMessageStyleAndroidN(
        senderNumber: PhoneNumber,
        bodyMessage: String,
        time: Long,
        conversation: Conversation,
    ): NotificationCompat.MessagingStyle.Message {
        val person = Person.Builder().setKey(senderNumber.jidNumber)
            .apply { if (conversation.type == 2) setName(conversation.groupName) else setName(senderNumber.showName) }
        if (mapBitmapRounded[senderNumber.jidNumber] == null) {
            var bitmap : Bitmap? = null
            // Type 2 always loads the conversation's official avatar, but the result is still
            // cached under the sender's jid.
            bitmap = if (conversation.type == 2){
                ImageShowManager.loadBitmapOfficial(context, conversation.avatar, conversation.conversationKey)
            } else {
                ImageShowManager.loadBitmapByPhoneNumber(context, senderNumber, largeIconWidth, largeIconHeight)
            }
            if (bitmap != null){
                val resBitmapRounded = Utils.getRoundedCornerBitmap(
                    bitmap!!, Utils.convertDpToPx(
                        R.dimen.ms_radius_avatar_notification,context)
                )
                person.setIcon(IconCompat.createWithBitmap(resBitmapRounded))
                mapBitmapRounded[senderNumber.jidNumber!!] = resBitmapRounded
            }
            else if(conversation.type == 2){
                person.setIcon(IconCompat.createWithResource(context, MochaSDKManager.getInstance().getIconApplication()))
            }else{
                person.setIcon(null)
            }
        } else {
            val bitmap = mapBitmapRounded[senderNumber.jidNumber]
            bitmap?.let { person.setIcon(IconCompat.createWithBitmap(it)) }
        }
        return NotificationCompat.MessagingStyle.Message(bodyMessage, time, person.build())
    }

    /**
     * The cancel and the map removal run later on the main dispatcher. The bitmap release below
     * runs immediately on the caller's thread.
     */
    fun cancelNotification(id: Int) {
        InstanceSDK.SDKCoroutineScope.launch(Dispatchers.Main) {
            notificationManagerCompat.cancel(getIdNotification(id))
            mapConversationShowing.remove(id.toLong())
        }
        // The cached bitmap is looked up by the contact's jid number, the key
        // buildMessageStyleAndroidN uses.
        val conversation = ConversationHandler.getInstance(context).getConversationById(id.toLong())
        if (conversation?.type == 0) {
            val jidNumber = conversation.getPhoneNumber(context)?.jidNumber
            // Only one-to-one conversations release their cached bitmap here. It is removed
            // and then recycled, so it must not be in use by a live notification.
            mapBitmapRounded.remove(jidNumber)?.let {
                it.recycle()
            }
        }
    }
    /**
     * Deletes the current channel, moves the id up by one and stores it, then creates a channel
     * under the new id: id 3 is deleted and "4" is created. Importance is low only when both sound
     * and vibration are off.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannelMessage(
        isSoundSetting: Boolean,
        isVibrateSetting: Boolean
    ): NotificationChannel {

        //del channel old
        notificationManager.deleteNotificationChannel(currentMessageChannelID.toString())
        currentMessageChannelID++
        SharePreferenceUtil.getInstance(context).preference.edit()
            .putInt("message_channel_id", currentMessageChannelID).apply()
        val importance =
            if (!isSoundSetting && !isVibrateSetting) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(
            currentMessageChannelID.toString(),
            "Notification Message",
            importance
        )
        channel.description = "Notification Message"
        channel.enableLights(true)
        channel.setShowBadge(true)
        channel.lightColor = Color.BLUE
        // The sound uses notification usage and sonification content type. When sound is off, the
        // default channel sound is cleared with a null sound and attributes.
        if (isSoundSetting) {
            channel.setSound(
                SettingHandler.getInstance(context).uriSoundNotification,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            )
        } else {
            channel.setSound(null, null)
        }
        if (isVibrateSetting) {
            channel.vibrationPattern = SDKNotificationManager.getInstance(context).patternVibrate
            channel.enableVibration(true)
        } else {
            channel.enableVibration(false)
            channel.vibrationPattern = longArrayOf(0L)
        }
        notificationManager.createNotificationChannel(channel)
        return channel
    }
    /**
     * Cancels only the conversations recorded in mapConversationShowing, then clears the map on
     * the main dispatcher. The bitmap cache and the channel are left as they are.
     */
    fun cancelAll(){
        InstanceSDK.SDKCoroutineScope.launch(AppExecutors.getInstance().mainDispatcher) {
            for (it in mapConversationShowing.values) {
                notificationManagerCompat.cancel(
                    getIdNotification(
                        it.id.toInt()
                    )
                )
            }
            mapConversationShowing.clear()
        }
    }

    /**
     * The handler's default work runs first, then the matching notification is cancelled.
     */
    override fun delete(conversation: Conversation) {
        super.delete(conversation)
        cancelNotification(conversation.id.toInt())
    }
    /**
     * Same order as delete, keyed by the conversation id.
     */
    override fun deleteConversationByNotification(conversationId: Long) {
        super.deleteConversationByNotification(conversationId)
        cancelNotification(conversationId.toInt())
    }

    /**
     * A conversation is blocked when notifications are globally off, when hide is positive, or
     * when chat push is blocked for its key. Each blocking case resets the window to -1, so the
     * next shown notification starts again from the next message or reaction.
     */
    private fun isShowNotification(conversation: Conversation): Boolean {
        if (!SettingHandler.getInstance(context).isOnNotificationAll()) {
            conversation.startIdShowNotification = -1L
            return false
        }
        if (conversation.hide > 0) {
            conversation.startIdShowNotification = -1L
            return false
        }

        if(ConversationHandler.getInstance(context).isBlockPushChat(conversation.conversationKey)){
            conversation.startIdShowNotification = -1L
            return false
        }
        return true
    }


}
