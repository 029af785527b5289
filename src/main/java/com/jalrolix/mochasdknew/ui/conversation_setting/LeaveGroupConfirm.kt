/*
 * Ignores its argument and has the fragment's view model leave the current conversation's group.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal class LeaveGroupConfirm(private val fragment: ConversationSettingFragment) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        fragment.conversationSettingViewModel.leaveGroup(fragment.currentConversation)
    }
}
