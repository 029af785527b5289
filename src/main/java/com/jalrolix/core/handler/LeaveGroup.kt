/*
 * Stores a leave-group message and writes the new row id back onto it.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Message

internal fun ConversationHandler.leaveGroup(message: Message) {
    // insert db
    message.id = mochaSDKDB.messageDao().insert(message)
}
