/*
 * Function object that builds a new PublishSubject of Message values on each call, with no replay
 * of earlier items.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Message
import io.reactivex.subjects.PublishSubject

object MessageReceivePublishSubjectProvider : () -> PublishSubject<Message> {
    override fun invoke(): PublishSubject<Message> {
        return PublishSubject.create()
    }
}
