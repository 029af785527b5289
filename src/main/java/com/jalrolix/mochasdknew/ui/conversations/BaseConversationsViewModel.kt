/*
 * Turns callbacks from the SDK's message, conversation and contact handlers into observable
 * LiveData events for a conversation list, and sends user actions such as pin, mark read and
 * delete back to the conversation handler. The three handlers are lazy shared instances obtained
 * with the application. The init block registers a message listener and a contacts listener, and
 * onCleared removes them. Conversation callbacks become ConversationChangeAction entries keyed by
 * conversation key, or add, move and delete events. Each kind of event goes into its own
 * list-valued LiveData, which is also exposed as a read-only LiveData.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.ConversationHandlerListener
import com.jalrolix.core.listener.MessageHandlerListener
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.SaveToListLiveData
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Observers read the read-only LiveData views, while handler callbacks write into the mutable
 * fields behind them.
 */
abstract class BaseConversationsViewModel(app: Application) : BaseAppViewModel(app),
    ConversationHandlerListener, ContactChangeListener {

    val messageHandler: MessageHandlerImp by lazy {
        MessageHandlerImp.getInstance(app)
    }
    val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(
            app
        )
    }
    val contactHandler: ContactHandler by lazy {
        ContactHandler.getInstance(
            app
        )
    }
    val eventConversationChange: SaveToListLiveData<ConversationChangeAction> by lazy {
        SaveToListLiveData()
    }
    /**
     * This is the same instance as eventConversationChange, typed as LiveData so observers cannot
     * post into it.
     */
    val eventConversationChangeLiveData: LiveData<List<ConversationChangeAction>> by lazy {
        eventConversationChange
    }

    val eventMove: SaveToListLiveData<String> by lazy {
        SaveToListLiveData()
    }
    val eventMoveLiveData: LiveData<List<String>> by lazy {
        eventMove
    }
    val eventAddConversation: SaveToListLiveData<AddConversationEvent> by lazy {
        SaveToListLiveData()
    }
    val eventContactsChange: EventLiveData<Any> by lazy {
        EventLiveData()
    }
    val eventDeleteConversation: SaveToListLiveData<String> by lazy {
        SaveToListLiveData()
    }
    val deleteConversationActionLiveData: LiveData<List<String>> by lazy {
        eventDeleteConversation
    }
    val eventAddConversationLiveData: LiveData<List<AddConversationEvent>> by lazy {
        eventAddConversation
    }
    val listConversationChanged: MutableLiveData<MutableList<Conversation>> by lazy {
        MutableLiveData<MutableList<Conversation>>()
    }
    val listConversationChangedLiveData: LiveData<MutableList<Conversation>> by lazy {
        listConversationChanged
    }
    val liveDataUnreadHiddenMessage: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }

    /**
     * A new message and a received message post the same change action, keyed by the message's
     * conversation key.
     */
    val handlerListener: MessageHandlerListener by lazy {
        object : MessageHandlerListener {
            override fun onNewMessage(message: Message) {
                eventConversationChange.postData(
                    ConversationChangeAction(
                        message.conversationKey,
                        listOf(1)
                    )
                )
            }

            override fun onReceiveMessage(message: Message) {
                eventConversationChange.postData(
                    ConversationChangeAction(
                        message.conversationKey,
                        listOf(1)
                    )
                )
            }
        }
    }

    /**
     * Each contact event posts a fresh Any object, so observers get a signal with no payload.
     */
    private val contactsChangeListener = object : ContactChangeListener {
        override fun initListPhoneOtherSuccess() {
            eventContactsChange.postValue(Any())
        }

        override fun phoneNumbersChange(phoneNumbers: MutableList<PhoneNumber>) {
            eventContactsChange.postValue(Any())
        }
    }

    /**
     * contactsChangeListener is declared above this block, so it is already set when it is
     * registered here. Declaring it below init would register a null value.
     */
    init {
        messageHandler.addMessageHandlerListener(handlerListener)
        contactHandler.addContactChangeListener(contactsChangeListener)
    }

    override fun changeUnreadMessageHideThread(number: Int) {
        super.changeUnreadMessageHideThread(number)
        // postValue lets this count be published from any thread.
        liveDataUnreadHiddenMessage.postValue(number)
    }

    override fun onCleared() {
        super.onCleared()
        // The same listener instances registered in init are removed here, so the shared handlers
        // no longer hold this view model.
        messageHandler.removeMessageHandlerListener(handlerListener)
        contactHandler.removeContactChangeListener(contactsChangeListener)
    }

    data class AddConversationEvent(val conversation: Conversation, val index: Int)

    fun pinConversation(
        pinConversations: MutableList<Conversation>,
        tab: String,
        pin: Boolean
    ): Boolean {
        /**
         * Only pinning is checked: when countPinConversation returns false, nothing is pinned and
         * false is returned. Unpinning always goes ahead and returns true.
         */
        if (pin && !conversationHandler.countPinConversation(pinConversations)) {
            return false
        }
        /**
         * The handler gets its own copy, so later edits to the caller's list do not change what it
         * works on.
         */
        val arrayList = ArrayList<Conversation>()
        arrayList.addAll(pinConversations)
        if (pin) {
            conversationHandler.pinListConversation(arrayList, tab)
        } else {
            conversationHandler.unPinConversations(arrayList, tab)
        }
        return true
    }

    fun markReadConversation(conversations: MutableList<Conversation>) {
        // The copy is taken on the calling thread before the job starts, so the background work
        // sees the list as it was at call time.
        val arrayList = ArrayList<Conversation>()
        arrayList.addAll(conversations)
        // The handler writes the read state to the database: off the main thread, as delete below.
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            conversationHandler.markAsReadConversations(arrayList)
        }
    }

    fun deleteConversations(conversationsDelete: MutableList<Conversation>) {
        val arrayList = ArrayList<Conversation>()
        arrayList.addAll(conversationsDelete)
        // The job runs in the SDK's coroutine scope, not viewModelScope, so clearing this view
        // model does not cancel a delete in progress.
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            conversationHandler.deleteConversations(arrayList)
        }

    }

    override fun delete(conversation: Conversation) {
        // A conversation with a null key throws here instead of posting.
        eventDeleteConversation.postData(conversation.conversationKey!!)
    }

    override fun addSendMessage(number: String) {
        // The number passed in is used as the conversation key of the change action.
        eventConversationChange.postData(
            ConversationChangeAction(
                number,
                listOf(1)
            )
        )
    }

    override fun addConversation(conversation: Conversation, index: Int) {
        // Because this runs in viewModelScope, the event is not posted once the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.Main) {
            eventAddConversation.postData(AddConversationEvent(conversation, index))
        }
    }

    override fun moveCallback(movement: String) {
        viewModelScope.launch(Dispatchers.Main) {
            // Move events use addData, while the other event lists use postData.
            eventMove.addData(movement)
        }
    }

    override fun changeUnreadMessage(conversation: Conversation) {
        // viewModelScope runs this on the main dispatcher, and the change action carries two codes
        // instead of one.
        viewModelScope.launch {
            eventConversationChange.postData(
                ConversationChangeAction(
                    conversation.conversationKey,
                    mutableListOf(
                        6,
                        0
                    )
                )
            )
        }
    }

    override fun changeLastMessage(conversation: Conversation) {
        eventConversationChange.postData(
            ConversationChangeAction(
                conversation.conversationKey,
                listOf(
                    1
                )
            )
        )
    }

    override fun changePinConversation(conversation: Conversation, pin: Boolean) {
        eventConversationChange.postData(
            ConversationChangeAction(
                conversation.conversationKey,
                listOf(
                    7
                )
            )
        )
    }

    override fun changeOnOffNotify(conversationKey: String?) {
        // A null or empty key posts no change.
        if (!conversationKey.isNullOrEmpty()) {
            eventConversationChange.postData(
                ConversationChangeAction(
                    conversationKey,
                    listOf(8)
                )
            )
        }
    }

    /**
     * Exposes the contacts signal as read-only LiveData of the same instance.
     */
    fun eventContactsChangeLiveData(): LiveData<Any> {
        return eventContactsChange
    }
}
