/*
 * Creates a new SaveToListLiveData for PhoneNumber values on each invocation; this object keeps no
 * cached instance.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEndTypingEventLiveData : () -> SaveToListLiveData<PhoneNumber> {
    override fun invoke(): SaveToListLiveData<PhoneNumber> = SaveToListLiveData()
}
