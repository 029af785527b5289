/*
 * Sends a create-group request for the chosen members on a background executor and publishes the
 * resulting IQGroupResult to observers through createGroupResultLiveData. The launch runs in
 * viewModelScope, so if the ViewModel is cleared before the reply arrives, the job is cancelled
 * and no result is published. changeAvatar instead launches on the SDK-wide coroutine scope, so an
 * avatar upload keeps running after this screen's ViewModel is gone.
 */
package com.jalrolix.mochasdknew.ui.create_group

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class CreateGroupViewModel(app: Application) : BaseAppViewModel(app) {

    private val conversationHandler by lazy { ConversationHandler.getInstance(app) }

    val createGroupResultLiveData = MutableLiveData<IQGroupResult>()

    fun createGroup(name: String, members: List<PhoneNumber>, path: String? = null) {
        viewModelScope.launch {
            // The value is set only after withContext returns to viewModelScope's main-thread
            // dispatcher, which is why a plain value assignment works here.
            createGroupResultLiveData.value = withContext(AppExecutors.getInstance().executorIO.asCoroutineDispatcher()) {
                // Members with a null jidNumber are dropped, so three members with one null send
                // two JIDs, and an empty list still sends the request.
                val jidNumbers = members.mapNotNull { it.jidNumber }.toMutableList()
                conversationHandler.sendIQCreateGroup(name, jidNumbers)
            }
        }
    }

    fun changeAvatar(filePath: String, conversation: Conversation) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            // Upload progress is only logged; no completion signal reaches the UI.
            conversationHandler.changeAvatarGroup(filePath, conversation, false) {
                Timber.d("upload avatar progress = $it")
            }
        }
    }

}
