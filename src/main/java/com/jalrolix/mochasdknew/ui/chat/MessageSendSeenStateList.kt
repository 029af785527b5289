/*
 * Lazily creates a copy-on-write list of messages, so iteration tolerates concurrent writes.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message

import java.util.concurrent.CopyOnWriteArrayList

fun listMessageSendSeenState() = lazy {
    CopyOnWriteArrayList<Message>()
}
