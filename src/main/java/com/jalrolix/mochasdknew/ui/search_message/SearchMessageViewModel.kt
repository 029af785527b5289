/*
 * Backs a message search screen. search() queries one conversation by content on a background
 * dispatcher and publishes the matches, and loadRelateMessage() loads the messages around a chosen
 * match. addTimeTopToListMessage() turns those messages into adapter rows, inserting time headers
 * and flagging the chosen message. Each query runs off the main thread, and its LiveData is set
 * back on the main dispatcher. Calling search() hides the related panel and loadRelateMessage()
 * shows it.
 */
package com.jalrolix.mochasdknew.ui.search_message

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.util.Log
import kotlinx.coroutines.launch

class SearchMessageViewModel(app: Application) : BaseAppViewModel(app) {
    val messageHandler by lazy { MessageHandlerImp.getInstance(app) }
    val contactHandler by lazy { ContactHandler.getInstance(app) }
    val listMessageLiveData by lazy { MutableLiveData<List<Message>>() }
    val listRelateMessageLiveData by lazy { MutableLiveData<List<DataMessageAdapter<Any>>>() }
    val keySearchLiveData by lazy { MutableLiveData<String>() }
    val showRelateMessage by lazy { MutableLiveData<Boolean>() }
    var currentConversation: Conversation? = null
    var messageSearch: Message? = null
    /**
     * Holds the related list size minus one, so it is -1 when that list is empty.
     */
    var realSizeRelate: Int = 0
    /**
     * Index in the adapter list of the row holding the chosen message, or -1 until one is matched.
     */
    var posScrollRelate = -1

    // tin nhan duoc search se dc set showInfo=true


    fun loadData() {

    }

    fun search(keySearch: String) {
        if (keySearch.isNotEmpty()) {
            // The key is stored before the query starts so that the main-thread step can tell
            // whether a newer search has replaced it.
            keySearchLiveData.value = keySearch
            viewModelScope.launch(appExecutors.dispatcher) {
                val searchMessageData =
                    messageHandler.getListMessageLikeContent(currentConversation, keySearch.trim())
                searchMessageData.forEach {
                    it.keySearchMessage = keySearch
                }
                Log.e(javaClass.canonicalName, GsonProvider.gsonInstance.toJson(searchMessageData))
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    // Drops results of an older search whose key no longer matches the latest one.
                    if (keySearchLiveData.value != keySearch) return@launch
                    showRelateMessage.value = false
                    listMessageLiveData.value = searchMessageData
                }
            }
        }
    }

    fun loadRelateMessage(messageSearch: Message?) {
        if (messageSearch == null) {
            return
        }
        // Stored before the query because addTimeTopToListMessage() reads it to decide which row
        // to flag.
        this.messageSearch = messageSearch
        viewModelScope.launch(appExecutors.dispatcher) {
            val relateMessages = messageHandler.getListRelateMessageWhenSearch(messageSearch)
            realSizeRelate = relateMessages.size - 1
            Log.e(javaClass.canonicalName, GsonProvider.gsonInstance.toJson(relateMessages))
            viewModelScope.launch(appExecutors.mainDispatcher) {
                listRelateMessageLiveData.value = addTimeTopToListMessage(relateMessages)
                showRelateMessage.value = true
            }
        }
    }

    /**
     * Row type 2 carries a Message and type 3 carries a time value used as a header.
     */
    fun addTimeTopToListMessage(relateMessages: List<Message>): List<DataMessageAdapter<Any>> {
        val result: MutableList<DataMessageAdapter<Any>> = ArrayList()

        if (relateMessages.size >= 2) {
            for (i in 0..(relateMessages.size - 2)) {
                // khong show time voi call
                if (relateMessages[i].messageType != Message.NOTIFY || relateMessages[i].callState != 6) {
                    result.add(DataMessageAdapter(2, relateMessages[i]))
                    val nextTime = relateMessages[i + 1].time
                    val time = relateMessages[i].time
                    // For example, times 0 and 700000 give a gap of at least 600000, so the rows
                    // are message, header(700000), message.
                    if ((nextTime - time) >= 30000*20) {
                        result.add(DataMessageAdapter(3, relateMessages[i + 1].time))
                    }
                }

            }
            // The loop stops one item early because it reads i + 1, so the last message is added
            // here.
            val last = relateMessages[relateMessages.size - 1]
            if (last.messageType != Message.NOTIFY || last.callState != 6)
                result.add(DataMessageAdapter(2, last))
        } else {
            for (message in relateMessages) {
                // khong show time voi call
                if (message.messageType != Message.NOTIFY || message.callState != 6)
                    result.add(DataMessageAdapter(2, message))
            }
        }

        // Marks the row equal to the chosen message with isShowInfo true and clears the flag on
        // every other message row.
        messageSearch?.let { msg ->
            for (i in result.indices) {
                if (result[i].data is Message) {
                    if (result[i].data == msg) {
                        posScrollRelate = i
                        (result[i].data as Message).isShowInfo = true
                    } else
                        (result[i].data as Message).isShowInfo = false
                }
            }
        }
        return result
    }
}
