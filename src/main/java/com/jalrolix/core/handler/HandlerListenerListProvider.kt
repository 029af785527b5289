/*
 * Function object producing a new, empty list of message handler listeners per call.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.listener.MessageHandlerListener

object HandlerListenerListProvider : () -> List<MessageHandlerListener> {
    override fun invoke(): List<MessageHandlerListener> = arrayListOf()
}
