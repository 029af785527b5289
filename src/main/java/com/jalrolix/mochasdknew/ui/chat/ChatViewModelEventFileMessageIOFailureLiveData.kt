/*
 * Returns a newly constructed String SaveToListLiveData every time this function object is
 * invoked.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventFileMessageIOFailureLiveData : () -> SaveToListLiveData<String> {
    override fun invoke(): SaveToListLiveData<String> = SaveToListLiveData()
}
