/*
 * Ignores its argument and slides in an InputPinFragment built from 1 and the current conversation
 * key, but only from a MainChatActivity.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment

internal class InputPinOpener(private val fragment: ConversationSettingFragment) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        val activity = fragment.activity
        // A detached fragment has a null activity, so this check fails and nothing opens.
        if (activity is MainChatActivity) {
            activity.addFragmentWithSlide(InputPinFragment.newInstance(1, fragment.currentConversation.conversationKey))
        }
    }
}
