/*
 * Drives the screen for joining a group from a QR code. The caller must set groupDetail before
 * calling initData or joinGroup. initData merges the owner and member lists, keeps at most five
 * and fills in their avatar URLs on the background dispatcher, then publishes the list on the main
 * dispatcher. joinGroup sends the join request with the group id, sets currentStateLiveData on
 * success and, depending on the result code, opens the chat or shows a toast.
 */
package com.jalrolix.mochasdknew.ui.qrcode

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.model.Member
import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import kotlinx.coroutines.launch

class JoinGroupByQRViewModel(app: Application) : BaseAppViewModel(app) {

    /**
     * Must be assigned before initData or joinGroup, because both dereference it with !! and throw
     * a NullPointerException when it is null.
     */
    var groupDetail: GroupDetail? = null

    val conversationHandler by lazy { ConversationHandler.getInstance(app) }

    val listMemberLiveData by lazy { MutableLiveData<List<Member>>() }

    val currentStateLiveData by lazy { MutableLiveData<Int>() }

    fun initData() {
        // Set synchronously before the background work starts, so initData must be called on the
        // main thread.
        currentStateLiveData.value = groupDetail!!.state
        viewModelScope.launch(appExecutors.dispatcher) {
            groupDetail?.let {
                // Owners are added before regular members so that owners lead the preview, and
                // null or empty lists are skipped. For example, one owner and seven members give
                // eight entries, trimmed to the owner plus the first four members.
                val members = mutableListOf<Member>()

                it.owner?.takeIf { it.isNotEmpty() }?.let {
                    members.addAll(it)
                }

                it.member?.takeIf { it.isNotEmpty() }?.let {
                    members.addAll(it)
                }

                // Only the first five members are previewed
                val listMembers = if (members.size > 5) members.subList(0, 5) else members

                // Changes the shared Member objects in place, and a null msisdn is passed as an
                // empty string.
                listMembers.forEach {
                    it.avatarUrl = Utils.getAvatarUrl(it.lastAvatar, it.msisdn ?: "", app)
                }

                // LiveData.value may only be set on the main thread, hence the dispatcher switch.
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    listMemberLiveData.value = listMembers
                }
            }
        }
    }

    fun joinGroup(activity: Activity?) {
        viewModelScope.launch(appExecutors.dispatcher) {
            // A null groupId is sent as an empty string. This code does not fix the thread the
            // callback runs on, so every UI update below is relaunched on the main dispatcher.
            conversationHandler.joinGroup(groupDetail!!.groupId ?: "") { resource: Resource<Int> ->
                when (resource.state) {
                    Resource.State.SUCCESS -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            // Any SUCCESS sets the state to 1, whatever result code comes back.
                            currentStateLiveData.value = 1
                        }
                        when (resource.value) {
                            // Joined: open the group's conversation
                            2, 3 -> {
                                // The lookup runs on the callback's thread before the switch to
                                // main.
                                val conversation = conversationHandler.findConversationByKey(
                                    groupDetail?.groupId ?: ""
                                )

                                viewModelScope.launch(appExecutors.mainDispatcher) {
                                    if (conversation == null) {
                                        ToastUtils.showToast(
                                            app,
                                            R.string.ms_not_found_conversation
                                        )
                                    } else {
                                        // The chat is only opened when the host is a
                                        // MainChatActivity; for any other or null activity,
                                        // nothing further happens.
                                        if (activity is MainChatActivity) {
                                            // Set before the fragment is shown.
                                            conversationHandler.showConversation = conversation
                                            activity.showChatFragment(
                                                ChatFragment.newInstance(
                                                    conversation.conversationKey
                                                ), true, true
                                            )
                                        }
                                    }
                                }
                            }

                            // Result code 4 gets an error toast instead of opening the chat.
                            4 -> {
                                viewModelScope.launch(appExecutors.mainDispatcher) {
                                    ToastUtils.showToastError(app, R.string.ms_fail_to_join_no_admin)
                                }
                            }

                            else -> {
                                // Any other success code shows the request-sent toast.
                                viewModelScope.launch(appExecutors.mainDispatcher) {
                                    ToastUtils.showToastSuccess(
                                        app,
                                        R.string.ms_request_sent_join_group
                                    )
                                }
                            }
                        }
                    }

                    // ERROR shows a generic error toast, and every other state is ignored.
                    Resource.State.ERROR -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            ToastUtils.showToastError(app, R.string.ms_error_occur)
                        }
                    }

                    else -> {}
                }
            }
        }
    }
}
