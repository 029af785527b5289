/*
 * Backs the saved-messages screen. Saved note messages are read on a background dispatcher and
 * published through dataLiveData on the main dispatcher. A removal deletes by packetId and then
 * re-reads the whole list, so observers get a freshly loaded list after each removal. Opening a
 * conversation looks up the saved message's conversation off the main thread. It then either shows
 * a not-found toast or opens the chat at that message.
 */
package com.jalrolix.mochasdknew.ui.saved_messages

import android.app.Activity
import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.entity.NoteMessage
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.util.ToastUtils

import kotlinx.coroutines.launch

class SavedMessageViewModel(
    app: Application,
) : BaseAppViewModel(app) {
    val dataLiveData: MutableLiveData<ArrayList<NoteMessage>> by lazy { MutableLiveData() }
    val conversationHandler: ConversationHandler by lazy { ConversationHandler.getInstance(app) }
    val messageHandler: MessageHandlerImp by lazy { MessageHandlerImp.getInstance(app) }

    fun initData() {
        viewModelScope.launch(appExecutors.dispatcher) {
            val list = messageHandler.getListSavedMessage()
            // LiveData.value may only be set on the main thread, so the result is handed to a
            // nested launch on the main dispatcher instead of being assigned from the background
            // one.
            viewModelScope.launch(appExecutors.mainDispatcher) {
                dataLiveData.value = list
            }
        }
    }

    fun removeItem(item: NoteMessage?) {
        if (item == null) return
        viewModelScope.launch(appExecutors.dispatcher) {
            // Delete and reload run in the same coroutine, so the list is re-read only after the
            // delete call returns.
            messageHandler.removeSavedMessage(item.packetId)

            val list = messageHandler.getListSavedMessage()
            viewModelScope.launch(appExecutors.mainDispatcher) {
                dataLiveData.value = list
            }
        }
    }

    fun openConversation(activity: Activity?, item: NoteMessage?) {
        if (item == null) return
        viewModelScope.launch(appExecutors.dispatcher) {
            val conversation = conversationHandler.findConversationByKey(item.conversationKey ?: "")
            viewModelScope.launch(appExecutors.mainDispatcher) {
                if (conversation == null) {
                    ToastUtils.showToast(
                        app,
                        R.string.ms_not_found_conversation
                    )
                } else {
                    // A null or other activity type is silently ignored. Only a MainChatActivity
                    // opens the chat fragment, positioned at the saved message's packetId.
                    if (activity is MainChatActivity) {
                        conversationHandler.setShowConversation(conversation)
                        activity.showChatFragment(
                            ChatFragment.newInstance(
                                conversation.conversationKey,
                                item.packetId
                            ), true, true
                        )
                    }
                }
            }
        }
    }
}
