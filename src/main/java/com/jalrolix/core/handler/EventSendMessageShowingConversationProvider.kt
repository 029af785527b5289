/*
 * Each invocation builds a new PublishSubject of strings, so separate calls never share emissions.
 */
package com.jalrolix.core.handler

import io.reactivex.subjects.PublishSubject

object EventSendMessageShowingConversationProvider : () -> PublishSubject<String> {
    override fun invoke(): PublishSubject<String> {
        return PublishSubject.create()
    }
}
