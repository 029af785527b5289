package com.jalrolix.core.xmpp.response

import com.jalrolix.database.entity.Conversation

/**
 * The outcome of a group IQ: 200 when the server answered RESULT, its error code otherwise, -1 when
 * no answer came; a created group's conversation.
 */
open class IQGroupResult {
    var code: Int = -1
    var conversation: Conversation? = null
}
