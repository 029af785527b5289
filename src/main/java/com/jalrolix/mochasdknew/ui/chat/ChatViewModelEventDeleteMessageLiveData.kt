/*
 * Each invocation yields a new SaveToListLiveData typed for Message values, with no state shared
 * between calls.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventDeleteMessageLiveData : () -> SaveToListLiveData<Message> {
    override fun invoke(): SaveToListLiveData<Message> = SaveToListLiveData()
}
