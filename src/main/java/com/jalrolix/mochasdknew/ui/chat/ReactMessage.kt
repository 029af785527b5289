/*
 * Reacts to a message, or cancels the reaction when idReaction is -1. Both paths need
 * model.conversation to be set, or the !! throws.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message

internal suspend fun reactMessage(idReaction: Int, model: ChatViewModel, message: Message) {
    if (idReaction == -1)
        model.messageHandler.cancelReaction(message, model.conversation!!)
    else
        model.messageHandler.reactMessage(message, model.reengAccountHandler.getMyNumber(), idReaction, model.conversation!!)
}
