/*
 * Loads the blocked-contact list from ConversationHandler and unblocks contacts through it.
 * initData reads the list on appExecutors.dispatcher and publishes it on the main dispatcher
 * through dataLiveData. A successful unblock calls initData again, so observers get the fresh
 * list.
 */
package com.jalrolix.mochasdknew.ui.blocked_chat

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.util.ToastUtils

import kotlinx.coroutines.launch

class BlockedChatViewModel(app: Application) :  BaseAppViewModel(app) {

    val conversationHandler by lazy {
        ConversationHandler.getInstance(app)
    }

    val dataLiveData: MutableLiveData<ArrayList<BlockContactModel>> by lazy {
        MutableLiveData<ArrayList<BlockContactModel>>()
    }

    fun initData() {
        viewModelScope.launch(appExecutors.dispatcher) {
            val listData = conversationHandler.listBlockUser
            viewModelScope.launch(appExecutors.mainDispatcher) {
                // LiveData.value has to be set on the main thread, which is why this second launch
                // uses the main dispatcher.
                dataLiveData.value = listData
            }
        }
    }

    fun unblockUser(model: BlockContactModel?) {
        model?.run {
            // This sets status to 0 on the object passed in, before the request is made. It is not
            // reset if the request reports ERROR.
            model.status = 0
            conversationHandler.blockChat(model) {
                when(it.state) {
                    Resource.State.SUCCESS -> {
                        // Removes the contact by msisdn through the handler, then reloads so the
                        // published list reflects the change.
                        conversationHandler.removeBlockUser(model.msisdn)
                        ToastUtils.showToastSuccess(app, R.string.ms_unblock_user_successfully)
                        initData()
                    }
                    Resource.State.ERROR -> {
                        ToastUtils.showToastError(app, R.string.ms_error_occur)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
