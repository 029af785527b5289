package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Message

/**
 * Signals that another user reacted to or saw a message; type selects which of the two.
 */
data class EventChangeMessage(
    val message: Message,
    val owner: String,// jid user who react/seen
    val type: Int//update react hay update seen
) {
    companion object {
        const val TYPE_UPDATE_REACT = 0
        const val TYPE_UPDATE_SEEN = 1
    }
}
