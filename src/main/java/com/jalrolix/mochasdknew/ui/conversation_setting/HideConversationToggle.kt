/*
 * Ignores its argument, resets the hide label and icon to their hide resources, then asks the view
 * model to toggle the conversation's hidden state.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import com.jalrolix.mochasdknew.R

internal class HideConversationToggle(private val fragment: ConversationSettingFragment) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        fragment.tvHideConversation.setText(R.string.ms_hide_conversation)
        fragment.icHideConversation.setImageResource(R.drawable.ms_ic_hide_conversation)
        fragment.conversationSettingViewModel.toggleHideConversation(fragment.currentConversation)
    }
}
