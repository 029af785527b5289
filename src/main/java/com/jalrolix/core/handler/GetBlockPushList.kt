/*
 * Reads the JSON block-push list from the handler's configs into BlockPushModel objects, returning
 * an empty list when the setting is empty.
 */
package com.jalrolix.core.handler

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockPushModel
import java.util.ArrayList

internal inline fun ConversationHandler.getBlockPushList(): ArrayList<BlockPushModel> {
	var blockPushList = ArrayList<BlockPushModel>()
	val listData = viettelMochaSDKConfigs.blockPushChatList
	if (listData.isNotEmpty()) {
		// The anonymous TypeToken keeps the generic element type for Gson.
		val type = object : TypeToken<java.util.ArrayList<BlockPushModel>>() {}.type
		blockPushList = Gson().fromJson(listData, type)
	}
	return blockPushList
}
