/*
 * Function object that creates a new PublishSubject of strings whenever it is invoked.
 */
package com.jalrolix.core.handler

import io.reactivex.subjects.PublishSubject

object MessageExceedResendPublishProvider : () -> PublishSubject<String> {
    override fun invoke(): PublishSubject<String> {
        return PublishSubject.create()
    }
}
