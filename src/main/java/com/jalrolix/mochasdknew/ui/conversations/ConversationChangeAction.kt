package com.jalrolix.mochasdknew.ui.conversations

/**
 * One change of a conversation row, as read by ConversationListAdapterController.listConversationChange.
 * actionChange holds the codes of the parts to rebind: 0 last message status, 1 content and unread count,
 * 2 avatar, 3 name, 4 avatar and name, 6 unread count, 7 pin state, 8 notification on/off.
 */
data class ConversationChangeAction(
    val conversationKey: String,
    val actionChange: List<Int>
)
