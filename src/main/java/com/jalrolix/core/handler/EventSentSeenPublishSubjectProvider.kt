/*
 * Function object returning a newly created PublishSubject of strings on every invocation.
 */
package com.jalrolix.core.handler

import io.reactivex.subjects.PublishSubject

object EventSentSeenPublishSubjectProvider : () -> PublishSubject<String> {
    override fun invoke(): PublishSubject<String> {
        return PublishSubject.create()
    }
}
