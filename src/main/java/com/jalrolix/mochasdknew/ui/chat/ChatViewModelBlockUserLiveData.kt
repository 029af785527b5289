/*
 * Supplies a new, empty Boolean MutableLiveData, with no initial value, each time it is invoked.
 */
package com.jalrolix.mochasdknew.ui.chat

import androidx.lifecycle.MutableLiveData

internal object  ChatViewModelBlockUserLiveData : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
}
