/*
 * Provides a lazily built lifecycle-aware observable of Message, created only when first read.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.ObservableLifeCycle

fun messageChangeTypeEvent() = lazy {
    ObservableLifeCycle<Message>()
}
