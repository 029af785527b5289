/*
 * Pins the given conversations in one tab by moving each one that is not yet pinned to the head of
 * the main list, and also of the group list when its type is 1. Listeners are told about each
 * move, the pin time is stamped and the row is saved in the background.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.util.TimerHelper
import kotlinx.coroutines.launch

internal fun ConversationHandler.pinListConversation(
    pinConversations: List<Conversation>,
    keyTab: String
) {
    // Walking backwards while inserting at index 0 keeps the input order at the top: for [A, B], B
    // moves first, then A lands above it.
    for (i in (pinConversations.size - 1) downTo 0) {
        val conversation = pinConversations[i]
        val roomId = conversation.getPinTime(keyTab)
        // only conversations that are not pinned yet in this tab
        if (roomId <= 0L) {
            for (j in listConversation.indices) {
                val conversationAll = listConversation[j]
                // Identity comparison, so only this exact instance is moved, and the break stops
                // after its first match.
                if (conversationAll === conversation) {
                    listConversation.removeAt(j)
                    listConversation.add(0, conversationAll)
                    conversationHandlerListeners.forEach { listener ->
                        listener.changePinConversation(conversationAll, true)
                        // The move is reported as "from,to", e.g. "5,0" for a row that was at
                        // index 5.
                        listener.moveCallback("$j,0")
                    }
                    conversationAll.setPinTime(keyTab, TimerHelper.currentTime)
                    // The database update is launched without waiting, so this function returns
                    // before the change is stored.
                    conversationHandlerScope.launch {
                        mochaSDKDB.conversationDao().update(conversationAll)
                    }
                    break
                }
            }
            if (conversation.type == 1) {
                for (j in 0 until listGroupConversation.size) {
                    val conversationAll =
                        listGroupConversation[j]
                    if (conversationAll === conversation) {
                        listGroupConversation.removeAt(j)
                        listGroupConversation.add(0, conversationAll)
                        homeListGroupListener?.changePinConversation(
                            conversationAll,
                            true
                        )
                        homeListGroupListener?.moveCallback("$j,0")
                        conversationAll.setPinTime(keyTab, TimerHelper.currentTime)
                        conversationHandlerScope.launch {
                            mochaSDKDB.conversationDao().update(conversationAll)
                        }
                        break
                    }
                }
            }
        }
    }
}
