/*
 * Gson type token so ArrayList<BlockPushModel> keeps its element type when parsed.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockPushModel

class RemoveBlockPushChatListType : TypeToken<ArrayList<BlockPushModel>>()
