/*
 * A Function0 that returns SendMessageHandlerImp from getInstance, given the application context
 * rather than the Application.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application
import com.jalrolix.core.handler.SendMessageHandlerImp

internal class ChatViewModelSendMessageHandler(private val application: Application) : Function0<SendMessageHandlerImp?> {
    override fun invoke(): SendMessageHandlerImp = SendMessageHandlerImp.getInstance(application.applicationContext)
}
