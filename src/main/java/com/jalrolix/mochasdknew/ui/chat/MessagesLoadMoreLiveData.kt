/*
 * Lazily creates an event stream that delivers each loaded batch of older messages.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.EventLiveData

fun messagesLoadMoreLiveData() = lazy { EventLiveData<List<Message>>() }
