/*
 * Defers the ContactHandler lookup until invoked, then returns ContactHandler.getInstance for the
 * stored Application on each call.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application
import com.jalrolix.core.handler.contact.ContactHandler

internal class ChatViewModelContactHandlerProvider(private val application: Application): () -> ContactHandler {
    override fun invoke(): ContactHandler {
        return ContactHandler.getInstance(application)
    }
}
