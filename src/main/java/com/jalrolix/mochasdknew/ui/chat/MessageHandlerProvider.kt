/*
 * Lazily fetches the message handler from its getInstance factory, passing the given application.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application

import com.jalrolix.core.handler.MessageHandlerImp

fun messageHandler(application: Application) = lazy {
    MessageHandlerImp.getInstance(application)
}
