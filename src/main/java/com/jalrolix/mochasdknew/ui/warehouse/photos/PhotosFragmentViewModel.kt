package com.jalrolix.mochasdknew.ui.warehouse.photos

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import kotlinx.coroutines.launch

/**
 * Images and videos of one conversation (thread id = conversation id), newest first.
 */
class PhotosFragmentViewModel(app: Application) : BaseAppViewModel(app) {
    private val messageHandler by lazy { MessageHandlerImp.getInstance(app) }
    private var threadId = -1
    private var conversationKey: String? = null

    val liveData: MutableLiveData<List<Message>> by lazy { MutableLiveData() }

    fun setThreadId(id: Int) {
        threadId = id
    }

    fun setConversationKey(key: String?) {
        conversationKey = key
    }

    fun loadData() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // The DAO reads its second argument as the conversation id.
            liveData.postValue(
                messageHandler.getListMessageByTypes(intArrayOf(Message.IMAGE, Message.SHARE_VIDEO), threadId)
            )
        }
    }
}
