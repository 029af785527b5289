/*
 * Keeps a group-conversation list screen in step with the shared conversation handler. On
 * construction it registers itself, a message-send subscription and listeners for typing, group
 * changes and avatars, and onCleared removes those registrations, so any new registration needs a
 * matching removal there. Typing, group, avatar and send events become ConversationChangeAction
 * values on eventConversationChange, each carrying a conversation key and integer codes for the
 * item parts to refresh. loadGroup starts the handler's load, and the handler answers through
 * onListGroupApi and onListGroupLoad.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.TypingEventHandler
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.core.listener.HomeListGroupListener
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.util.ObservableLifeCycle
import kotlinx.coroutines.launch

/**
 * Implementing Function0 and Function2 lets this object itself be passed to the handler's callback
 * registration methods.
 */
class ListGroupViewModel(app: Application) : BaseConversationsViewModel(app),
    Function0<Unit>, Function2<Conversation, PhoneNumber, Unit>, HomeListGroupListener {

    private val _groupConversations: MutableLiveData<List<Conversation>> by lazy { MutableLiveData() }
    val listGroupConversationLiveData: LiveData<List<Conversation>> get() = _groupConversations

    val conversationApiLiveData: ObservableLifeCycle<Resource<List<Conversation>>> by lazy { ObservableLifeCycle() }

    private val conversationGroupChangeListener: ConversationGroupChangeListener by lazy {
        object : ConversationGroupChangeListener {
            override fun onConversationGroupChange(
                conversation: Conversation,
                action: Int,
                oldValue: Any?
            ) {
                // Map the group change code to the conversation item parts that need refreshing
                when (action) {
                    // Action 0 refreshes codes 3 and 2, action 1 only 2, and action 3 only 3; any
                    // other code, such as 2, posts nothing.
                    0 -> eventConversationChange.postData(
                        ConversationChangeAction(
                            conversation.conversationKey,
                            listOf(3, 2)
                        )
                    )
                    1 -> eventConversationChange.postData(
                        ConversationChangeAction(
                            conversation.conversationKey,
                            listOf(2)
                        )
                    )
                    3 -> eventConversationChange.postData(
                        ConversationChangeAction(
                            conversation.conversationKey,
                            listOf(3)
                        )
                    )
                }
            }
        }
    }

    /**
     * The flag is written onto the conversation object before posting code 1, so a redraw of that
     * item reads the new value; phone and mode are not used.
     */
    private val callbackTyping: (Conversation, PhoneNumber, Int, Boolean) -> Unit =
        { thread: Conversation, phone: PhoneNumber, mode: Int, isTyping: Boolean ->
            thread.isTyping = isTyping
            eventConversationChange.postData(ConversationChangeAction(thread.conversationKey, listOf(1)))
        }

    /**
     * Reports an avatar change with code 2, the same code group action 1 uses.
     */
    private val avatarChangeListener = object : AvatarLoaderManager.AvatarChangeListener {
        override fun conversationChangeAvatar(conversation: Conversation) {
            eventConversationChange.postData(
                ConversationChangeAction(
                    conversation.conversationKey,
                    listOf(2)
                )
            )
        }
    }

    init {
        conversationHandler.homeListGroupListener = this
        // Each newly sent message posts code 0 for its thread; the subscription is handed to
        // addDisposal rather than kept in a field.
        val subscribe = messageHandler.eventSendMessageNewest().subscribe { threadId ->
            eventConversationChange.postData(ConversationChangeAction(threadId, listOf(0)))
        }
        addDisposal(subscribe)

        conversationHandler.addContactChangeCallback(this)

        conversationHandler.addConversationChangePhoneNumberEvent(this)
        TypingEventHandler.getInstance(app).addCallBackTyping(callbackTyping)

        conversationHandler.addConversationGroupChangeListener(conversationGroupChangeListener)

        AvatarLoaderManager.getInstance().addListenerChange(avatarChangeListener)
    }

    fun deleteConversation(conversation: Conversation) {
        // The delete runs on the SDK coroutine scope, not viewModelScope, so clearing this view
        // model does not cancel it.
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            conversationHandler.deleteConversation(conversation, 1)
        }
    }

    fun markReadConversation(conversation: Conversation) {
        conversationHandler.markAsReadConversations(conversation, 1)
    }

    fun loadGroup() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // Loading is only shown while the stored flag is false, and the negated flag goes to
            // loadGroupConversation, so it receives true exactly when the flag is unset.
            val isLoaded = EncryptSharePreferenceUtil.getInstance(app).getBoolean("ms_is_loaded_group_api_key")
            if (!isLoaded) {
                conversationApiLiveData.postValue(Resource.loading())
            }
            conversationHandler.loadGroupConversation(!isLoaded)
        }
    }

    /**
     * Called with no arguments, it reposts the handler's whole conversation list rather than a
     * single changed item.
     */
    override fun invoke() {
        listConversationChanged.postValue(conversationHandler.listConversation)
    }

    /**
     * The conversation and phone number callback is left empty, so such events cause no update
     * from this view model.
     */
    override fun invoke(conversation: Conversation, phoneNumber: PhoneNumber) {
    }

    /**
     * The removal works because the same field instances that init registered are passed back
     * here.
     */
    override fun onCleared() {
        super.onCleared()
        conversationHandler.homeListGroupListener = null
        conversationHandler.removeContactChangeCallback(this)
        conversationHandler.removeConversationChangePhoneNumberEvent(this)
        TypingEventHandler.getInstance(app).removeCallBackTyping(callbackTyping)
        conversationHandler.removeConversationGroupChangeListener(conversationGroupChangeListener)
        AvatarLoaderManager.getInstance().removeListener(avatarChangeListener)
    }

    /**
     * Results the handler gets from the API go out as a success resource, following the loading
     * state set in loadGroup.
     */
    override fun onListGroupApi(conversations: List<Conversation>) {
        conversationApiLiveData.postValue(Resource.success(conversations))
    }

    override fun onListGroupLoad() {
        // The list is read from the handler at call time instead of being passed in by the
        // listener.
        _groupConversations.postValue(conversationHandler.listGroupConversation)
    }
}
