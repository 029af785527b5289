/*
 * Creates a new MutableLiveData of ChatViewModel.StickerCollectionEvent each time it is invoked,
 * with no initial value.
 */
package com.jalrolix.mochasdknew.ui.chat

import androidx.lifecycle.MutableLiveData

internal object ChatViewModelProgressStickerDownloadLiveData : () -> MutableLiveData<ChatViewModel.StickerCollectionEvent> {
    override fun invoke(): MutableLiveData<ChatViewModel.StickerCollectionEvent> = MutableLiveData()
}
