package com.jalrolix.mochasdknew.ui.warehouse.link

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import kotlinx.coroutines.launch

/**
 * Text messages of one conversation that carry a crawled link preview (its MetaData JSON is kept
 * in filePath).
 */
class LinkWarehouseViewModel(app: Application) : BaseAppViewModel(app) {
    private val messageHandler by lazy { MessageHandlerImp.getInstance(app) }
    private var threadId = -1

    val liveData: MutableLiveData<List<Message>> by lazy { MutableLiveData() }

    fun setThreadId(id: Int) {
        threadId = id
    }

    fun loadData() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // The DAO reads its argument as the conversation id.
            liveData.postValue(messageHandler.getListMessageTypeLink(threadId))
        }
    }
}
