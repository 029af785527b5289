/*
 * Backs a conversation list screen: it publishes the first page through listConversationLiveData
 * and extra pages through conversationsLoadMoreLiveData. It also turns typing, avatar, group,
 * contact and sent-message events into ConversationChangeAction posts on eventConversationChange,
 * each carrying a list of numeric change codes. Construction registers every listener, and
 * onCleared removes them again. Load-more works by writing a new page number into pageTrigger,
 * which the init block observes.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.handler.TypingEventHandler
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import com.jalrolix.mochasdknew.util.EventLiveData

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements both function types so that this instance can be passed directly to the handler's
 * callback registration methods in init.
 */
class ConversationListViewModel(application: Application) : BaseConversationsViewModel(application),
    () -> Unit,
    (Conversation, PhoneNumber) -> Unit {
    private val listConversationLoadMore by lazy { EventLiveData<List<Conversation>>() }
    private val listConversation by lazy { MutableLiveData<List<Conversation>>() }
    val listConversationLiveData by lazy { listConversation as LiveData<List<Conversation>> }
    /**
     * Public and mutable; every value written here, by loadMore or by outside code, starts one
     * load-more request.
     */
    val pageTrigger = MutableLiveData<Int>()
    val pageLiveData: LiveData<Int>
        get() = pageTrigger

    val conversationsLoadMoreLiveData: LiveData<List<Conversation>>
        get() = listConversationLoadMore

    private val conversationGroupChangeListener by lazy {
        object : ConversationGroupChangeListener {
            /**
             * Maps the event type to change codes: 0 posts [3, 2], 1 posts [2], 3 posts [3], and
             * any other type posts nothing.
             */
            override fun onConversationGroupChange(conversation: Conversation, type: Int, data: Any?) {
                when (type) {
                    0 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey, listOf(3, 2)))
                    }
                    1 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey, listOf(2)))
                    }
                    3 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey, listOf(3)))
                    }
                }
            }

            /**
             * Uses the same type-to-codes mapping as onConversationGroupChange, keyed by the given
             * conversationKey instead of a Conversation.
             */
            override fun changeFieldOA(type: Int, conversationKey: String) {
                super.changeFieldOA(type, conversationKey)
                when (type) {
                    0 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversationKey, listOf(3, 2)))
                    }
                    1 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversationKey, listOf(2)))
                    }
                    3 -> {
                        eventConversationChange.postData(ConversationChangeAction(conversationKey, listOf(3)))
                    }
                }
            }
        }
    }

    /**
     * Writes isTyping onto the shared Conversation object before posting code 1, so whoever
     * handles the change reads the new typing state from that object.
     */
    private val callbackTyping = { conversation: Conversation, phoneNumber: PhoneNumber, groupId: Int, isTyping: Boolean ->
        conversation.isTyping = isTyping
        eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey, listOf(1)))
    }
    private val avatarChangeListener = object : AvatarLoaderManager.AvatarChangeListener {
        override fun conversationChangeAvatar(conversation: Conversation) {
            eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey, listOf(2)))
        }
    }

    init {
        init()
        // Each pageLiveData emission calls loadConversation(false) on the app dispatcher; the page
        // number itself is not passed, and the result is posted as a one-shot event.
        listConversationLoadMore.addSource(pageLiveData) {
            viewModelScope.launch {
                val resultLoad = withContext(appExecutors.dispatcher) {
                    conversationHandler.loadConversation(false)
                }
                listConversationLoadMore.postValue(resultLoad)
            }
        }
        // If the handler already holds data, the cached list is published at once. Otherwise
        // loading runs in the SDK scope, which outlives this ViewModel, and loadStateConversation
        // publishes the list when it is called with state 1.
        if (conversationHandler.isLoaded) {
            listConversation.postValue(conversationHandler.listConversation)
        } else InstanceSDK.getSDKCoroutineScope().launch {
            conversationHandler.loadConversation()
        }
        // addDisposal hands the subscription to the base class, so this ViewModel does not dispose
        // it itself.
        addDisposal(messageHandler.eventSendMessageNewest().subscribe { conversationKey ->
            eventConversationChange.postData(ConversationChangeAction(conversationKey, listOf(0)))
        })
        TypingEventHandler.getInstance(application).addCallBackTyping(callbackTyping)
        conversationHandler.addConversationGroupChangeListener(conversationGroupChangeListener)
        AvatarLoaderManager.getInstance().addListenerChange(avatarChangeListener)
    }

    fun init() {
        conversationHandler.addContactChangeCallback(this)
        conversationHandler.addConversationChangePhoneNumberEvent(this)
        conversationHandler.addConversationChangeListener(this)
        // The unread hidden count is posted only when positive, so a zero count leaves
        // liveDataUnreadHiddenMessage unchanged.
        if (conversationHandler.getCountUnReadMessageHideThread() > 0) {
            liveDataUnreadHiddenMessage.postValue(conversationHandler.getCountUnReadMessageHideThread())
        }
    }

    /**
     * Undoes each registration made in init and the constructor, and additionally clears the
     * handler listener by setting it to null.
     */
    override fun onCleared() {
        super.onCleared()
        conversationHandler.removeContactChangeCallback(this)
        conversationHandler.removeConversationChangePhoneNumberEvent(this)
        conversationHandler.setConversationHandlerListener(null)
        TypingEventHandler.getInstance(app).removeCallBackTyping(callbackTyping)
        conversationHandler.removeConversationGroupChangeListener(conversationGroupChangeListener)
        AvatarLoaderManager.getInstance().removeListener(avatarChangeListener)
        conversationHandler.removeConversationChangeListener(this)
    }

    fun showConversation(conversation: Conversation) {
        // The notification id is conversation.id converted to Int, so a large id is truncated by
        // toInt.
        MessageNotificationManager.getInstance(
            app
        ).cancelNotification(conversation.id.toInt())
        conversationHandler.showConversation = conversation
    }

    /**
     * The next page is the current trigger value, or the handler's currentPage on first use, plus
     * one. For example, a null trigger with currentPage 2 sets 3, and the next call sets 4.
     * Assigning value must happen on the main thread.
     */
    fun loadMore() {
        pageTrigger.let { pageTrigger ->
            pageTrigger.value = (pageTrigger.value
                ?: conversationHandler.currentPage) + 1
        }
    }

    fun deleteConversation(conversation: Conversation) {
        // Runs in the SDK scope so the deletion is not cancelled when this ViewModel is cleared.
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            conversationHandler.deleteConversation(
                conversation,
                2
            )
        }
    }

    override fun invoke() {
        // Republishes the handler's whole list rather than a single changed item.
        listConversationChanged.postValue(conversationHandler.listConversation)
    }

    override fun invoke(conversation: Conversation, phone: PhoneNumber) {
        // Only conversations with type 0 post change code 4, and the !! throws if conversationKey
        // is null.
        if (conversation.type == 0) {
            eventConversationChange.postData(ConversationChangeAction(conversation.conversationKey!!, listOf(4)))
        }
    }
    /**
     * Prevents overlapping refreshes: the flag is set before launching and cleared only after the
     * result has been assigned, on the main dispatcher used by viewModelScope.
     */
    private var isLoadingConversation = false
    fun loadConversation() {
        if (isLoadingConversation) {
            return
        }
        isLoadingConversation = true
        viewModelScope.launch {
            val resultLoad = withContext(appExecutors.dispatcher) {
                conversationHandler.loadConversation(true)
            }
            listConversation.value = resultLoad
            isLoadingConversation = false
        }
    }

    override fun loadStateConversation(stateLoaded: Int) {
        // Only state 1 publishes the list; every other state is ignored.
        if (stateLoaded == 1) {
            listConversation.postValue(conversationHandler.listConversation)
        }
    }
}
