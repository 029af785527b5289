/*
 * Reads the JSON list of blocked users from the handler's configs into BlockContactModel objects,
 * or returns an empty list when the setting is empty.
 */
package com.jalrolix.core.handler

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockContactModel
import java.util.ArrayList

internal inline fun ConversationHandler.getBlockUserList(): ArrayList<BlockContactModel> {
	var blockList = ArrayList<BlockContactModel>()
	val listData = viettelMochaSDKConfigs.listBlockedUsers
	if (listData.isNotEmpty()) {
		val type = object : TypeToken<java.util.ArrayList<BlockContactModel>>() {}.type
		blockList = Gson().fromJson(listData, type)
	}
	return blockList
}
