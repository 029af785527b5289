/*
 * Produces a new String SaveToListLiveData per invocation; no instance is cached or shared here.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelEventUpdateTimerMessageLiveData : () -> SaveToListLiveData<String> {
    override fun invoke(): SaveToListLiveData<String> = SaveToListLiveData()
}
