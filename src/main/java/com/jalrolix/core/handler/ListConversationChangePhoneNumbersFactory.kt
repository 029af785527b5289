/*
 * Supplies a new, empty list for callbacks that take a conversation and a phone number, typed as
 * read-only.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber

object ListConversationChangePhoneNumbersFactory :
    Function0<List<((Conversation, PhoneNumber) -> Unit)>> {
    override fun invoke(): List<(Conversation, PhoneNumber) -> Unit> = ArrayList()
}
