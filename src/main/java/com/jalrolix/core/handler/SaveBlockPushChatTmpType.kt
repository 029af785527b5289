/*
 * Lets Gson build ArrayList<BlockPushModel> with typed elements, not raw maps.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockPushModel

class SaveBlockPushChatTmpType : TypeToken<ArrayList<BlockPushModel>>()
