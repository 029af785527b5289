/*
 * Parses the listBeBlockUsers JSON setting from the handler's configs into BlockContactModel
 * objects; an empty setting yields an empty list.
 */
package com.jalrolix.core.handler

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockContactModel
import java.util.ArrayList

internal inline fun ConversationHandler.getBlockedUserList() : ArrayList<BlockContactModel> {
	var blockList = ArrayList<BlockContactModel>()
	val listData = viettelMochaSDKConfigs.listBeBlockUsers
	if (listData.isNotEmpty()) {
		val type = object : TypeToken<java.util.ArrayList<BlockContactModel>>() {}.type
		// The default list is replaced by whatever Gson returns.
		blockList = Gson().fromJson(listData, type)
	}
	return blockList
}
