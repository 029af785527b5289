/*
 * A view model for a share or forward screen that searches content, forwards existing messages and
 * sends text to a conversation chosen by key. Search results reach the UI through LiveData. All
 * work runs on appExecutors.dispatcher. Searches and sends are tied to viewModelScope, so they
 * stop when the view model is cleared. Forwarding runs in the SDK-wide scope and continues after
 * that. Only one search job is tracked at a time.
 */
package com.jalrolix.mochasdknew.ui.forward

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.search.SearchHandler
import com.jalrolix.mochasdknew.search.SearchResultContent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShareContentViewModel(app: Application) : BaseAppViewModel(app) {
    private val messageHandler: MessageHandlerImp by lazy {
        MessageHandlerImp.getInstance(app)
    }
    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(app)
    }
    private var currentJobSearch: Job? = null
    private val searchHandler: SearchHandler by lazy {
        SearchHandler(app)
    }
    private val searchResultMutableLiveData: MutableLiveData<ArrayList<SearchResultContent>> by lazy {
        MutableLiveData<ArrayList<SearchResultContent>>()
    }

    /**
     * The mutable holder is exposed under the read-only LiveData type, so observers cannot post to
     * it.
     */
    val searchResultLiveData: LiveData<ArrayList<SearchResultContent>> by lazy {
        searchResultMutableLiveData
    }


    fun getCurrentJobSearch(): Job? {
        return currentJobSearch
    }

    /**
     * This replaces the tracked job without cancelling the previous one, unlike searchContent.
     */
    fun setCurrentJobSearch(value: Job?) {
        currentJobSearch = value
    }

    fun searchContent(contentSearch: String) {
        // Cancelling the previous search first means an older, slower query does not keep running
        // alongside the new one.
        currentJobSearch?.cancel()
        currentJobSearch = viewModelScope.launch(appExecutors.dispatcher) {
            val result = searchHandler.searchContent(contentSearch, true)
            // postValue is used because this block runs on a background dispatcher rather than the
            // main thread.
            searchResultMutableLiveData.postValue(result)
        }
    }

    fun forwardMessage(conversationKey: String, ctShare: Message) {
        // Launching in the SDK scope means the forward is not cancelled when this screen's view
        // model is cleared.
        InstanceSDK.sdkCoroutineScope.launch(appExecutors.dispatcher) {
            messageHandler.forwardMessage(conversationKey, ctShare)
        }
    }

    fun shareContent(conversationKey: String, content: String) {
        viewModelScope.launch(appExecutors.dispatcher) {
            val conversation = conversationHandler.findConversationByKey(conversationKey)
            // If no conversation matches the key, nothing is sent and no error is reported.
            conversation?.apply {
                val message = messageHandler.buildSendCommonMessage(
                    this,
                    1
                )
                // The text is set on the built message before it is passed to sendMessage.
                message.content = content
                messageHandler.sendMessage(message, this)
            }
        }
    }
}
