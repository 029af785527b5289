/*
 * A stateless Function0 object that returns a newly constructed SaveToListLiveData of messages on
 * each invoke.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object ChatViewModelSendMessageListLiveData : Function0<SaveToListLiveData<Message?>?> {
    override fun invoke(): SaveToListLiveData<Message?> = SaveToListLiveData()
}
