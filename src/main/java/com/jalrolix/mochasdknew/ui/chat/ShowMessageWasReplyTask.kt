/*
 * Runs the controller's replied-message display for one fixed index as a suspend call.
 */
package com.jalrolix.mochasdknew.ui.chat

class ShowMessageWasReplyTask(private val controller: ChatAdapterViewController, private val index: Int) {
    suspend fun execute() {
        controller.showMessageWasReply(index)
    }
}
