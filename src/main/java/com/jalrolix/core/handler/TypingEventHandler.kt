/*
 * Tracks which numbers are typing in each in-memory conversation and tells registered listeners
 * when someone starts or stops. Chat typing packets from the XMPP typing stream add the sender to
 * the conversation's typing list and notify listeners with isTyping true. Each packet also
 * schedules a main-looper message 4000 ms later that removes the sender and notifies with isTyping
 * false. A new packet for the same conversation cancels the pending removal and schedules a fresh
 * one, so the timer restarts on every event. The one shared instance subscribes to the stream
 * once, when it is built.
 */
package com.jalrolix.core.handler

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber

class TypingEventHandler private constructor(private val context: Context) {

    private val conversationHandler by lazy{ ConversationHandler.getInstance(context) }
    private val contactHandler by lazy{ ContactHandler.getInstance(context) }
    private val xmppManager by lazy{ XMPPManager.getInstance(context) }

    /**
     * Registered typing listeners, notified in the order they were added; lambdas compare by
     * equality, so re-adding the same lambda object is a no-op.
     */
    private val typingCallBacks by lazy{ arrayListOf<(conversation: Conversation, number: PhoneNumber, keySearch: Int, isTyping: Boolean) -> Unit>() }

    // Removes a typing number from its conversation once the typing delay has passed
    private val handlerEvent by lazy {
        object : Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if(msg.what == REMOVE_EVENT_TYPING){
                    val conversation = msg.obj as Conversation
                    val phoneNumber = msg.data.getString(PHONE_NUMBER_KEY)
                    Timber.d("remove typing list size = ${conversation.listPhoneTyping.size}")
                    conversation.listPhoneTyping?.let { listPhoneTyping ->
                        val result = listPhoneTyping.find { it.jidNumber == phoneNumber } ?: return
                        conversation.listPhoneTyping?.remove(result)
                        // keySearch is always -1 from this class, for both start and stop
                        // notifications.
                        notifyTypingConversation(conversation = conversation, number = result, keySearch = -1, isTyping = false)
                    }
                }
            }
        }
    }

    init {
        xmppManager.typingObservable.subscribe {
            handleTypingEvent(it)
        }
    }

    private fun handleTypingEvent(eventPacket: ReengEventPacket){
        // Non-chat packets are ignored.
        if(eventPacket.type == ReengMessagePacket.Type.chat){
            // A sender such as "12345@server/res" becomes "12345".
            val numberSender = eventPacket.from.split("@")[0]
            // Typing from a sender with no conversation in memory is dropped.
            val conversation = conversationHandler.findConversationInMem(numberSender) ?: return
            var phoneNumber = conversation.phoneNumber
            // Resolves the number once from the contact cache and stores it on the conversation
            // for later events.
            if(phoneNumber == null){
                phoneNumber = contactHandler.findPhoneNumberInMem(numberSender)
                conversation.phoneNumber = phoneNumber
            }
            if(!conversation.isListTypingInit()){
                conversation.listPhoneTyping = arrayListOf()
            }
            if(!conversation.listPhoneTyping!!.contains(phoneNumber)){
                conversation.listPhoneTyping!!.add(phoneNumber)
            }
            // Cancels only pending removals whose obj is this same conversation object, leaving
            // timers for other conversations running.
            handlerEvent.removeMessages(REMOVE_EVENT_TYPING, conversation)
            val msg = Message()
            msg.obj = conversation
            msg.what = REMOVE_EVENT_TYPING
            msg.data.putString(PHONE_NUMBER_KEY, numberSender)
            handlerEvent.sendMessageDelayed(msg, TIME_DELAY_REMOVE_EVENT_TYPING)
            notifyTypingConversation(conversation, phoneNumber, -1)
            Timber.d("send typing list size = ${conversation.listPhoneTyping.size}")
        }
    }

    internal fun notifyTypingConversation(conversation: Conversation, number: PhoneNumber, keySearch: Int, isTyping: Boolean = true) = typingCallBacks.forEach {
        it.invoke(conversation, number, keySearch, isTyping)
    }

    companion object {
        @Volatile
        private var instance: TypingEventHandler? = null
        fun getInstance(context: Context): TypingEventHandler {
            return instance ?: synchronized(this) {
                instance ?: TypingEventHandler(context).also { instance = it }
            }
        }
        const val PHONE_NUMBER_KEY = "phone_number"
        const val TIME_DELAY_REMOVE_EVENT_TYPING = 4000L
        private const val REMOVE_EVENT_TYPING = 2
    }

    /**
     * Add and remove lock on this instance so they do not run at the same time as each other.
     */
    @Synchronized
    fun addCallBackTyping(callbackTyping: (conversation: Conversation, number: PhoneNumber, keySearch: Int, isTyping: Boolean) -> Unit) {
        if (!typingCallBacks.contains(callbackTyping)) {
            typingCallBacks.add(callbackTyping)
        }
    }

    @Synchronized
    fun removeCallBackTyping(callbackTyping: (conversation: Conversation, number: PhoneNumber, keySearch: Int, isTyping: Boolean) -> Unit) {
        typingCallBacks.remove(callbackTyping)
    }
}
