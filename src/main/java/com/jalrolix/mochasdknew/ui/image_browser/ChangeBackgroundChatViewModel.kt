/*
 * Holds the background picker's state for one conversation: the conversation, its stored
 * background, the list of asset images and the single selected image. loadData builds the list
 * from the bgfull asset folder and preselects the stored background. changeBackground saves the
 * chosen image and signals the change over EventBus. The activity must set currentConversation
 * before calling either method.
 */
package com.jalrolix.mochasdknew.ui.image_browser

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.BackgroundConversation
import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.model.event.ChangeBackgroundEvent
import com.jalrolix.util.Log
import org.greenrobot.eventbus.EventBus

class ChangeBackgroundChatViewModel(app: Application) : BaseAppViewModel(app) {

    val conversationHandler by lazy {
        ConversationHandler.getInstance(app)
    }

    var currentBackgroundConversation: BackgroundConversation? = null

    val listImageLiveData: MutableLiveData<ArrayList<FileMedia>> by lazy {
        MutableLiveData()
    }
    var selectedItem: FileMedia? = null
    var currentConversation: Conversation? = null
    /**
     * -1 means nothing is selected; otherwise it matches selectedItem's indexSelect.
     */
    var indexSelected = -1
    fun loadData(
    ) {
        currentBackgroundConversation =
            conversationHandler.getBackgroundConversation(currentConversation?.conversationKey)
        val dispatcher = appExecutors.dispatcher
        val listItem = ArrayList<FileMedia>()
        try {
            val listPathFile =
                app.assets.list("bgfull")
            Log.e(
                dispatcher.javaClass.canonicalName,
                "listPathFile: ${GsonProvider.gsonInstance.toJson(listPathFile)}"
            )
            var isFoundSelectIndex = false
            // Only a stored background with source 0, the value changeBackground writes, is
            // matched; any other source leaves nothing preselected.
            val backgroundSelectedPath =
                if (currentBackgroundConversation?.source == 0) currentBackgroundConversation?.path
                    ?: "" else ""
            listPathFile?.withIndex()?.forEach { path ->
                val fileMedia = FileMedia(
                    "file:///android_asset/bgfull/${path.value}",
                    "", 1
                ).apply {
                    this.indexSelect = path.index
                    this.isSelect = false
                }
                if (!isFoundSelectIndex && backgroundSelectedPath == fileMedia.path) {
                    isFoundSelectIndex = true
                    selectedItem = fileMedia
                    indexSelected = path.index
                    fileMedia.isSelect = true
                }
                listItem.add(fileMedia)
            }
        } catch (e: Exception) {
            // If listing the assets fails, the items built so far, possibly none, are still
            // published below.
            e.printStackTrace()
        }
        appExecutors.executorMain
        // Setting value directly needs a main-thread caller, which the activity's onCreate is.
        listImageLiveData.value = listItem
    }

    fun changeBackground(activity: ChangeBackgroundChatActivity) {
        // Nothing happens without a selection; otherwise the background is saved under the
        // conversation key, or under an empty key when the conversation is null.
        selectedItem?.let { fileMedia ->
            val roomId = currentConversation?.conversationKey ?: ""
            BackgroundConversation().apply {
                this.path = fileMedia.path
                this.conversationKey = roomId
                this.source = 0
            }.run {
                ConversationHandler.getInstance(app)
                    .saveBackgroundConversation(this)
                ChangeBackgroundEvent(currentConversation).run {
                    // A sticky post stays held by EventBus, so a subscriber that registers after
                    // this screen finishes still receives the change.
                    EventBus.getDefault().postSticky(this)
                }
                activity.finish()

            }
        }
    }
}
