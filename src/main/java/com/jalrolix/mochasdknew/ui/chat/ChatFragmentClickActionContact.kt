/*
 * Handles a tap on a shared contact message by looking up its phone number off the main thread.
 * When the tap is for chat, it opens a chat if the contact allows one and otherwise shows a
 * notice. In the other case, it shows call options for a matched contact and otherwise opens the
 * dialer.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.AppExecutors
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.showDialogNoChatWithNotUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("unused")
internal fun ChatFragment.clickActionContact(message: Message, isChat: Boolean, scope: CoroutineScope) {
        // The phone number is read from the message's fileName; when that is null, the method
        // returns before any loading is shown.
        val numberPhone = message.fileName ?: return
        showLoading()
        scope.launch(AppExecutors.getInstance().dispatcher) {
            val contact = chatViewModel.findUserByPhone(numberPhone)
            // UI work moves to Main in a child coroutine, so cancelling scope also cancels it.
            launch(Dispatchers.Main) {
                hideLoading()
                if (isChat) {
                    if (contact != null && contact.isCanOpenChat) {
                        chatFragmentNavigator.openChat(contact.jidNumber)
                    } else {
                        showDialogNoChatWithNotUser(activity)
                    }
                } else {
                    if (contact != null && contact.isReeng) {
                        chatAdapterViewController.notifyChangeItem(message)
                        showCallOption(contact)
                    } else {
                        // This dials the message's number directly, even when no contact was
                        // found.
                        AndroidUtils.startActionDial(requireActivity(), message.fileName!!)
                    }
                }
            }
        }
}
