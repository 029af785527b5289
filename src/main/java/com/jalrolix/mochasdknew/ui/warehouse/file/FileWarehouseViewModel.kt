package com.jalrolix.mochasdknew.ui.warehouse.file

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.MessageFileDownloadHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.util.ObservableLifeCycle
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch

/**
 * File messages of one conversation, and the download of a received file before it is opened.
 */
class FileWarehouseViewModel(app: Application) : BaseAppViewModel(app) {
    private val messageHandler by lazy { MessageHandlerImp.getInstance(app) }
    private val messageFileDownloadManager by lazy { MessageFileDownloadHandler.getInstance(app) }
    private var threadId = -1
    private var positionClicked = -1
    private var disposalDownload: Disposable? = null

    val liveData: MutableLiveData<List<Message>> by lazy { MutableLiveData() }
    val progressLiveData: ObservableLifeCycle<FileProgress> by lazy { ObservableLifeCycle() }
    val fileDownloadCompletedLiveData: ObservableLifeCycle<String> by lazy { ObservableLifeCycle() }

    /** The file waiting for the storage permission before its download. */
    var messageRequestPermission: Message? = null

    val posClick: Int
        get() = positionClicked

    fun setPosClick(position: Int) {
        positionClicked = position
    }

    fun setThreadId(id: Int) {
        threadId = id
    }

    fun loadData() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // The DAO reads its second argument as the conversation id.
            liveData.postValue(messageHandler.getListMessageByType(Message.FILE, threadId))
        }
    }

    fun downloadMessage(message: Message) {
        // One subscription for this screen, kept to the conversation of the files shown. Progress
        // below 100 is reported as progress, 100 as completion with the packet id.
        if (disposalDownload == null) {
            val conversationKey = message.conversationKey
            val disposal = messageFileDownloadManager.downloadFileMessageEvent
                .filter { it.conversationKey == conversationKey }
                .subscribe { progress ->
                    if (progress.progress < 100) {
                        progressLiveData.postValue(progress)
                    } else {
                        fileDownloadCompletedLiveData.postValue(progress.packageId)
                    }
                }
            addDisposal(disposal)
            disposalDownload = disposal
        }
        message.downloadType = 1
        messageFileDownloadManager.saveFileMessage(message, null)
    }
}
