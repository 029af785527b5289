/*
 * After each edit, non-empty text sends a typing signal while the keyboard shows, enables the send
 * button and expands the input; empty text disables the button and collapses the input.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.text.Editable
import android.text.TextWatcher

class ChatTextWatcherSendState(private val controller : ChatFragmentViewController): TextWatcher {
    override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        s?.let {
            if (s.isNotEmpty()) {
                if(controller.bottomChatViewController.isShowingKeyboard()){
                    controller.chatViewModel.sendTyping()
                }
                controller.toggleSendButton(true)
                // Expansion is skipped while the controller already reports expanding, so repeated
                // keystrokes do not re-run it.
                if (!controller.isExpanding) {
                    controller.toggleExpandViewInputChat(true)
                }
            } else {
                controller.toggleExpandViewInputChat(false)
                controller.toggleSendButton(false)
                if (controller.isExpanding) {
                    controller.toggleExpandViewInputChat(false)
                }
            }
        }
    }

}
