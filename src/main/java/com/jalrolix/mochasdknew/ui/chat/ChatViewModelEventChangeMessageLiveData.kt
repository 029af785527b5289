/*
 * Builds a new SaveToListLiveData of EventChangeMessage each time it is called, holding no
 * instance of its own.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.model.event.EventChangeMessage
import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventChangeMessageLiveData : () -> SaveToListLiveData<EventChangeMessage> {
    override fun invoke(): SaveToListLiveData<EventChangeMessage> = SaveToListLiveData()
}
