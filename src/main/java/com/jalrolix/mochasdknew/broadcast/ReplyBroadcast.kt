package com.jalrolix.mochasdknew.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Reply action of a message notification: the typed text goes out as a text message (type 1)
 * to the conversation named by "conversation_key" in "bundle_key", and the notification is removed.
 */
class ReplyBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(MessageNotificationManager.KEY_TEXT_REPLY)?.toString()
        val conversationKey = intent.getBundleExtra("bundle_key")?.getString("conversation_key")
        if (text.isNullOrBlank() || conversationKey == null) return
        val appContext = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conversation = ConversationHandler.getInstance(appContext).getConversationByKey(conversationKey)
                if (conversation != null) {
                    val messageHandler = MessageHandlerImp.getInstance(appContext)
                    val message = messageHandler.buildSendCommonMessage(conversation, Message.TEXT)
                    message.content = text
                    messageHandler.sendMessage(message, conversation)
                    MessageNotificationManager.getInstance(appContext).cancelNotification(conversation.id.toInt())
                }
            } finally {
                pending.finish()
            }
        }
    }
}
