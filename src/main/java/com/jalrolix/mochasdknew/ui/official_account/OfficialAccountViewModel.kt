/*
 * Loads the list of official accounts for display and opens a chat with a selected account.
 * loadData publishes the cached list first. If the network is connected, it also fetches a fresh
 * list on a background dispatcher and posts the loading, success and error states back on the main
 * dispatcher into dataLiveData, isShowProcessing and errorContent. openOfficialAccount finds or
 * creates the conversation off the main thread, then sets it as the handler's shown conversation
 * on the main thread before showing the chat fragment.
 */
package com.jalrolix.mochasdknew.ui.official_account

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import kotlinx.coroutines.launch

class OfficialAccountViewModel(app: Application) :
    BaseAppViewModel(app) {

    val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(app)
    }

    val dataLiveData by lazy { MutableLiveData<ArrayList<OfficialAccount>>() }

    fun loadData() {
        // The cached list fills the screen at once, even offline. A later network result replaces
        // it.
        dataLiveData.value = conversationHandler.listOfficialAccountFromCache
        if (NetworkStateHelper.getInstance(app).isConnectedNetwork) {
            viewModelScope.launch(appExecutors.dispatcher) {
                conversationHandler.getListOfficialAccount { listOfficialResource ->
                    when (listOfficialResource.state) {
                        Resource.State.LOADING -> {
                            // LiveData.value must be set on the main thread, so each state
                            // switches to mainDispatcher before touching the observers.
                            viewModelScope.launch(appExecutors.mainDispatcher) {
                                isShowProcessing.value = true
                            }
                        }
                        Resource.State.SUCCESS -> {
                            viewModelScope.launch(appExecutors.mainDispatcher) {
                                isShowProcessing.value = false
                                dataLiveData.value = listOfficialResource.value
                            }
                        }
                        Resource.State.ERROR -> {
                            viewModelScope.launch(appExecutors.mainDispatcher) {
                                isShowProcessing.value = false
                                errorContent.value = listOfficialResource.throwable?.message ?: ""
                                // On error the list is cleared, which also replaces the cached
                                // list shown earlier.
                                dataLiveData.value = arrayListOf()
                            }
                        }
                        else -> {
                        }
                    }

                }

            }
        }
    }

    fun openOfficialAccount(activity: Activity?, officialSelected: OfficialAccount?) {
        // A null selection does nothing; no conversation is looked up or created.
        if (officialSelected == null) return
        viewModelScope.launch(appExecutors.dispatcher) {
            val conversation = conversationHandler.findOrCreateConversationByOfficialAccount(
                officialSelected,
                true
            )
            viewModelScope.launch(appExecutors.mainDispatcher) {
                // For any other activity, or null, the conversation is still created, but nothing
                // is shown and showConversation is left unchanged.
                if (activity is MainChatActivity) {
                    conversationHandler.showConversation = conversation
                    activity.showChatFragment(
                        ChatFragment.newInstance(officialSelected.serviceId),
                        addToBackStack = true
                    )
                }
            }
        }

    }



}
