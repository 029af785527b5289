/*
 * A Function0 returning TypingEventHandler from getInstance, given the Application itself, not its
 * context.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application
import com.jalrolix.core.handler.TypingEventHandler

internal class ChatViewModelTypingEventHandler(private val application: Application) : Function0<TypingEventHandler?> {
    override fun invoke(): TypingEventHandler = TypingEventHandler.getInstance(application)
}
