/*
 * Key selector that returns a message's time as its comparable key.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Message

object RelateMessageTimeKeySelector : (Message) -> Comparable<*> {
    override fun invoke(message: Message) = message.time
}
