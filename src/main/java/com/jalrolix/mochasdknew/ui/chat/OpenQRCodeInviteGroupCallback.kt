/*
 * Handles the result of a group-detail lookup for a QR invite and sends the user to one of four
 * outcomes: an error toast, an inactive-link notice, the existing conversation, or the join-group
 * screen. Each UI action is launched in the view model's scope on its main dispatcher, so the
 * callback can be invoked from another thread. Loading and any other states are ignored.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.openJoinGroupByQRScreen
import kotlinx.coroutines.launch

internal class OpenQRCodeInviteGroupCallback(
    private val model: ChatViewModel,
    private val groupId: String,
    private val activity: Activity
) : (Resource<GroupDetail>) -> Unit {

    override fun invoke(it: Resource<GroupDetail>) {
        when (it.state) {
            Resource.State.SUCCESS -> {
                if (it.value == null) {
                    // A success that carries no group value is treated as a failed invite.
                    model.viewModelScope.launch(model.appExecutors.mainDispatcher) { showQrInviteError(model) }
                } else if (it.value.linkState == 0) {
                    model.viewModelScope.launch(model.appExecutors.mainDispatcher) { showQrInviteInactive(model) }
                } else {
                    // With state 2, no join screen is offered. The conversation stored under
                    // groupId is opened when it exists and the activity is a MainChatActivity;
                    // otherwise a toast is shown.
                    if (it.value.state == 2) {
                        val conversation =
                            model.conversationHandler.getConversationByKey(groupId)
                        if (conversation != null && activity is MainChatActivity) {
                            model.viewModelScope.launch(model.appExecutors.mainDispatcher) {
                                (activity).openConversation(
                                    conversation
                                )
                            }
                        } else {
                            model.viewModelScope.launch(model.appExecutors.mainDispatcher) {
                                ToastUtils.showToast(
                                    model.app,
                                    R.string.ms_exist_is_member_of_group
                                )
                            }
                        }
                    } else {
                        // The scanned groupId is written into the detail before the detail is
                        // handed to the join screen.
                        it.value.groupId = groupId
                        model.viewModelScope.launch(model.appExecutors.mainDispatcher) {
                            activity.openJoinGroupByQRScreen(it.value)
                        }
                    }
                }
            }
            Resource.State.ERROR -> {
                ToastUtils.showToastError(model.app, R.string.ms_error_occur)
            }
            else -> {}
        }
    }
}
