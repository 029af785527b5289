/*
 * Yields the same key as the other selector, each message's time.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Message

object RelateMessageTimeKeySelectorTwo : (Message) -> Comparable<*> {
    override fun invoke(message: Message) = message.time
}
