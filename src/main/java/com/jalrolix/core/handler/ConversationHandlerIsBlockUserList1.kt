package com.jalrolix.core.handler

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockContactModel
import java.util.ArrayList

internal inline fun ConversationHandler.getIsBlockUserList(): ArrayList<BlockContactModel> {
	var isBlockList = ArrayList<BlockContactModel>()
	val listData = viettelMochaSDKConfigs.listBlockedUsers
	// An empty string yields an empty list; any other value must be a JSON array Gson can parse.
	if (listData.isNotEmpty()) {
		val type = object : TypeToken<java.util.ArrayList<BlockContactModel>>() {}.type
		isBlockList = Gson().fromJson(listData, type)
	}
	return isBlockList
}
