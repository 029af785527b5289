/*
 * Supplies a freshly constructed SaveToListLiveData holding PhoneNumberChangeAction values each
 * time it is invoked, caching nothing between calls.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventPhoneChangeActionLiveData : () -> SaveToListLiveData<PhoneNumberChangeAction> {
    override fun invoke(): SaveToListLiveData<PhoneNumberChangeAction> = SaveToListLiveData()
}
