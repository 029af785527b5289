/*
 * Every invocation constructs a separate EventLiveData for PhoneNumber values; the object itself
 * holds no state.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.util.EventLiveData

internal object  ChatViewModelEventPhoneNumberChangeLiveData : () -> EventLiveData<PhoneNumber> {
    override fun invoke(): EventLiveData<PhoneNumber> = EventLiveData()
}
