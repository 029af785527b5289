/*
 * Gson type token keeping the HashMap<String, BackgroundConversation> generic type for
 * deserialization.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BackgroundConversation

import java.util.HashMap

class BackgroundConversationMapToken : TypeToken<HashMap<String, BackgroundConversation>>()
