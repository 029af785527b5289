/*
 * Loads a conversation by key into view model state. A direct lookup through the shared
 * conversation handler comes first. Only when that lookup yields null does a coroutine on the app
 * dispatcher ask the handler to show the conversation, while the calling thread blocks on a
 * one-count latch until the coroutine stores the result.
 */
package com.jalrolix.mochasdknew.base

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.database.entity.Conversation
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import timber.log.Timber

abstract class BaseLoadConversationViewModel(app: Application) : BaseAppViewModel(app) {

    val conversationHandler by lazy { ConversationHandler.getInstance(app) }

    var conversation: Conversation? = null

    open fun loadConversation(conversationKey: String) {
        conversation = conversationHandler.findConversationByKey(conversationKey, true)
        if (conversation == null) {
            try {
                val countDownLatch = CountDownLatch(1)
                viewModelScope.launch(appExecutors.dispatcher) {
                    conversation = conversationHandler.setShowConversation(conversationKey)
                    countDownLatch.countDown()
                }
                countDownLatch.await()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
