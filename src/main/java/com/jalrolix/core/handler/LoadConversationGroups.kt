/*
 * Merges groups from a server JSON array into the handler's conversation map and group list. A
 * group is added only when its id is not already mapped and it is marked joined. When at least one
 * group is added, the new ones go to the group listener, the database cache and a preference flag
 * that marks groups as loaded.
 */
package com.jalrolix.core.handler

import com.google.gson.JsonArray
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.database.entity.Conversation

internal fun ConversationHandler.loadConversationGroups(ja: JsonArray) {
    val conversations: ArrayList<Conversation> = ArrayList()
    for (i in 0 until ja.size()) {
        val groupId = ja[i].asJsonObject["id"]?.asString
        val conversation: Conversation? = conversationMap[groupId]
        if (conversation == null) {
            val group = ja[i].asJsonObject
            val conGroup = parseConversation(group)
            if (conGroup.joined) {
                conversations.add(conGroup)
                conversationMap[conGroup.conversationKey] = conGroup
                listGroupConversation.add(conGroup)
            }
        }
    }
    if (conversations.isNotEmpty()) {
        homeListGroupListener?.onListGroupApi(conversations)
        // save to cache
        mochaSDKDB.conversationDao().insert(conversations)
        EncryptSharePreferenceUtil.getInstance(context).putBoolean("ms_is_loaded_group_api_key", true)
    }
}
