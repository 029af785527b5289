/*
 * Gson type token that captures ArrayList<NoteMessage> so a generic list can be deserialized.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.database.entity.NoteMessage

class SavedMessageListToken : TypeToken<ArrayList<NoteMessage>>()
