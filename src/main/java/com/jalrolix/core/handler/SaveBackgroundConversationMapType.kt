/*
 * Gson token describing HashMap<String, BackgroundConversation> so parsed values keep their type.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.BackgroundConversation

class SaveBackgroundConversationMapType : TypeToken<HashMap<String, BackgroundConversation>>()
