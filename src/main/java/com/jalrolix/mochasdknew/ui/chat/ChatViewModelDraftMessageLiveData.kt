/*
 * Produces a new, empty String MutableLiveData each time it is invoked.
 */
package com.jalrolix.mochasdknew.ui.chat

import androidx.lifecycle.MutableLiveData

internal object  ChatViewModelDraftMessageLiveData : () -> MutableLiveData<String> {
    override fun invoke(): MutableLiveData<String> = MutableLiveData()
}
