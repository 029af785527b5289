/*
 * Supplies a new empty mutable list of group conversations on each call.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation

object ListGroupConversationFactory : Function0<ArrayList<Conversation>> {
    override fun invoke(): ArrayList<Conversation> = ArrayList()
}
