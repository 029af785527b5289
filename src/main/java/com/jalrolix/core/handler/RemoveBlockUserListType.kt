/*
 * Carries the full ArrayList<BlockContactModel> type to Gson despite generic erasure.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BlockContactModel

class RemoveBlockUserListType : TypeToken<ArrayList<BlockContactModel>>()
