/*
 * Ignores its argument and has the fragment's view model delete the current conversation's
 * history.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal class DeleteHistoryConfirm(private val fragment: ConversationSettingFragment) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        fragment.conversationSettingViewModel.deleteHistoryMessage(fragment.currentConversation)
    }
}
