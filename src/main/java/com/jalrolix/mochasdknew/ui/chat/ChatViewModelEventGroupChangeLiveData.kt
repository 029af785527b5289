/*
 * Creates a new Int SaveToListLiveData on each call to invoke, caching nothing.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventGroupChangeLiveData : () -> SaveToListLiveData<Int> {
    override fun invoke(): SaveToListLiveData<Int> = SaveToListLiveData()
}
