/*
 * Backs a conversation settings screen: it runs group actions (privacy flip, leave, avatar upload,
 * disband), push and user blocking, hiding, history deletion and end-to-end setup, and reports
 * each outcome through its own LiveData. At construction it subscribes to group-change and
 * avatar-change callbacks, and onCleared unsubscribes both, so matching events reach
 * changeActionLiveData for the view model's lifetime. Most work runs on the SDK scope or
 * viewModelScope off the main thread, and results are posted or set on the main dispatcher.
 * Several methods act on the inherited conversation property and do nothing while it is null, so
 * it should be set before initData, changeAvatar or setupE2eConfig are called.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.handler.MessageHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.BlockPushModel
import com.jalrolix.core.model.Resource
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.model.event.DisbandModel
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import com.jalrolix.mochasdknew.util.SaveToListLiveData
import com.jalrolix.mochasdknew.util.ToastUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class ConversationSettingViewModel(app : Application) : BaseLoadConversationViewModel(app),
                                                        ConversationGroupChangeListener {

    /**
     * Lazy, so the handler is looked up only on first use, which happens in deleteHistoryMessage.
     */
    private val messageHandler: MessageHandler by lazy {
        MessageHandlerImp.getInstance(app)
    }
    private val mochaSDKDB: MochaSDKDB by lazy {
        MochaSDKDB.getInstance(app)
    }

    /**
     * Receives ChangGroupData events: the avatar listener adds action 1 with null data, and
     * group-change callbacks add whatever action and data they carry.
     */
    val changeActionLiveData by lazy {
        SaveToListLiveData<ChangGroupData>()
    }
    val leaveGroupResultLiveData by lazy {
        MutableLiveData<IQGroupResult>()
    }
    val changePrivateResultLiveData by lazy {
        MutableLiveData<IQGroupResult>()
    }
    val changeAvatarLiveData by lazy {
        MutableLiveData<IQGroupResult>()
    }
    val blockPushLiveData by lazy {
        MutableLiveData<Boolean>()
    }
    val blockUserLiveData by lazy {
        MutableLiveData<Boolean>()
    }
    val liveDataDeleteHistory by lazy {
        MutableLiveData<Boolean>()
    }
    val disbandGroupResultLiveData by lazy {
        MutableLiveData<IQGroupResult>()
    }

    val enableE2eLiveData by lazy {
        MutableLiveData<Boolean>()
    }

    val e2eConfigLiveData by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Unlike onConversationGroupChange, this does not compare conversation keys, so an avatar
     * change on any conversation posts action 1.
     */
    private val avatarChangeListener = object : AvatarLoaderManager.AvatarChangeListener {
        override fun conversationChangeAvatar(conversation: Conversation) {
            changeActionLiveData.postData(ChangGroupData(1, null))
        }
    }

    /**
     * Both registrations are undone in onCleared; without that, the handler and manager would keep
     * this view model reachable after the screen is gone.
     */
    init {
        conversationHandler.addConversationGroupChangeListener(this)
        AvatarLoaderManager.getInstance().addListenerChange(avatarChangeListener)
    }

    /**
     * Flips the flag: privateThread 1 requests 0, and any other value requests 1. It is launched
     * outside viewModelScope, so onCleared does not cancel it.
     */
    fun changePrivateGroup(conversation: Conversation) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            changePrivateResultLiveData.postValue(conversationHandler.changePrivateGroup(conversation,
                if (conversation.privateThread == 1) 0 else 1))
        }
    }
    fun leaveGroup(conversation: Conversation) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            leaveGroupResultLiveData.postValue(conversationHandler.leaveGroup(conversation))
        }
    }


    /**
     * Uses the view model's current conversation rather than a parameter; if it is null, nothing
     * is posted. The progress callback only logs.
     */
    fun changeAvatar(filePath: String) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            conversation?.let {
                changeAvatarLiveData.postValue(conversationHandler.changeAvatarGroup(filePath, it, true) {
                    Timber.d("upload avatar progress = $it")
                })
            }

        }
    }

    data class ChangGroupData(val action: Int, val data: Any?)

    override fun onCleared() {
        super.onCleared()
        conversationHandler.removeConversationGroupChangeListener(this)
        AvatarLoaderManager.getInstance().removeListener(avatarChangeListener)
    }

    /**
     * Drops callbacks for other conversations, so the screen reacts only to changes in the one it
     * shows.
     */
    override fun onConversationGroupChange(conversation: Conversation, action: Int, data: Any?) {
        if (conversation.conversationKey == this.conversation?.conversationKey) {
            changeActionLiveData.postData(ChangGroupData(action, data))
        }
    }


    /**
     * isNotKey true requests blocking (flag 1), and false requests unblocking (flag 0). The
     * callback hops to the main executor because LiveData.value may only be assigned on the main
     * thread.
     */
    fun blockPush(conversation: Conversation, isNotKey: Boolean) {
        val conversationKey = conversation.conversationKey
        val blockPushModel =
            BlockPushModel(conversationKey, conversation.type, if (isNotKey) 1 else 0)
        conversationHandler.blockPush(blockPushModel) { resource: Resource<Boolean> ->
            InstanceSDK.getSDKCoroutineScope()
                .launch(appExecutors.executorMain.asCoroutineDispatcher()) {
                    when (resource.state) {
                        // On success, the LiveData shows the requested state, and the local block
                        // record is saved or removed to match.
                        Resource.State.SUCCESS -> {
                            blockPushLiveData.value = isNotKey
                            if (isNotKey) {
                                conversationHandler.saveBlockPushChat(blockPushModel)
                            } else {
                                conversationHandler.removeBlockPushChat(conversationKey)
                            }
                        }
                        // On error, the LiveData is set to the opposite of the request so a
                        // toggled switch snaps back; other states are ignored.
                        Resource.State.ERROR -> {
                            blockPushLiveData.value = !isNotKey
                        }
                        else -> {
                        }
                    }
                }
        }
    }

    /**
     * Mirrors blockPush but also shows toasts, and it launches in viewModelScope, so a callback
     * arriving after onCleared updates nothing.
     */
    fun blockUser(conversation: Conversation, isBlock: Boolean) {
        val conversationKey = conversation.conversationKey
        val blockModel = BlockContactModel(conversation.getConversationName(app), conversationKey, if (isBlock) 1 else 0)
        conversationHandler.blockChat(blockModel) { resource: Resource<Boolean> ->
            viewModelScope.launch(appExecutors.executorMain.asCoroutineDispatcher()) {
                when (resource.state) {
                    Resource.State.SUCCESS -> {
                        if (isBlock) {
                            conversationHandler.saveBlockUser(blockModel)
                            ToastUtils.showToastSuccess(app, R.string.ms_block_user_successfully)
                        } else {
                            conversationHandler.removeBlockUser(conversationKey)
                            ToastUtils.showToastSuccess(app, R.string.ms_unblock_user_successfully)
                        }
                        blockUserLiveData.value = isBlock
                    }
                    Resource.State.ERROR -> {
                        blockUserLiveData.value = !isBlock
                        ToastUtils.showToastError(app, R.string.ms_error_occur)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Hides the conversation when it is visible, otherwise shows it again.
     */
    fun toggleHideConversation(conversation: Conversation) {
        // hide 0 means visible, so that case hides the conversation; any other value restores it.
        if(conversation.hide == 0) {
            conversationHandler.hideConversation(conversation.conversationKey)
        } else {
            conversationHandler.showAgainConversation(conversation)
        }
    }

    /**
     * The block flags are read on the calling thread and assigned with value, so this must be
     * called from the main thread.
     */
    fun initData() {
        conversation?.let {conversation ->
            blockPushLiveData.value =
                conversationHandler.isBlockPushChat(conversation.conversationKey)
            blockUserLiveData.value =
                conversationHandler.isBlockUser(conversation.conversationKey)
            // E2E status is only checked for conversations of type 0.
            if (conversation.type == 0) {
                viewModelScope.launch(appExecutors.dispatcher) {
                    val result = conversationHandler.checkEnableE2E(conversation.conversationKey)
                    viewModelScope.launch(appExecutors.mainDispatcher) {
                        enableE2eLiveData.value = result
                    }
                    // The config is queried only when E2E is enabled, so otherwise
                    // e2eConfigLiveData keeps whatever value it had.
                    if (result) {
                        val config = conversationHandler.checkE2EConfig(conversation.conversationKey)
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            e2eConfigLiveData.value = config
                        }
                    }
                }
            }
        }
    }

    /**
     * The outcome goes out as a sticky EventBus DisbandModel instead of through
     * disbandGroupResultLiveData, so a subscriber that registers later still receives it.
     */
    fun disbandGroup(conversation: Conversation) {

        viewModelScope.launch(appExecutors.dispatcher) {
            val result = conversationHandler.deleteGroup(conversation)
            EventBus.getDefault().postSticky(DisbandModel(result, conversation.conversationKey))
        }
    }

    fun deleteHistoryMessage(conversation: Conversation) {
        val id = conversation.id.toInt()
        // False marks the deletion as in progress; true is posted once every step below has
        // finished.
        liveDataDeleteHistory.postValue(false)
        viewModelScope.launch(appExecutors.dispatcher) {


            // Reaction rows are removed before the messages. The cached conversation's list is
            // then cleared so it does not show deleted messages, and its notification is cancelled
            // last.
            mochaSDKDB.reactionMessageDao().deleteMessageHistory(id)
            messageHandler.deleteAllMessageConversation(id)
            conversationHandler.findConversationInMem(conversation.id)?.let {
                it.messages?.clear()
            }
            MessageNotificationManager.getInstance(app).cancelNotification(id)
            liveDataDeleteHistory.postValue(true)

        }
    }

    /**
     * e2eConfigLiveData changes only when the server call succeeds; on failure it keeps its
     * previous value.
     */
    fun setupE2eConfig(enable : Boolean) {
        conversation?.let {
            viewModelScope.launch(appExecutors.dispatcher) {
                val result = conversationHandler.setupE2EConfig(it, enable)
                if (result) {
                    viewModelScope.launch(appExecutors.mainDispatcher) {
                        e2eConfigLiveData.postValue(enable)
                    }
                }
            }
        }
    }
}
