/*
 * Function object that creates a fresh PublishSubject of strings each time it is invoked.
 */
package com.jalrolix.core.handler

import io.reactivex.subjects.PublishSubject

object EventSendMessageNewestProvider : () -> PublishSubject<String> {
    override fun invoke(): PublishSubject<String> {
        return PublishSubject.create()
    }
}
