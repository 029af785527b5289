/*
 * Ignores its argument and has the fragment's view model disband the current conversation's group.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal class DisbandGroupConfirm(private val fragment: ConversationSettingFragment) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        fragment.conversationSettingViewModel.disbandGroup(fragment.currentConversation)
    }
}
