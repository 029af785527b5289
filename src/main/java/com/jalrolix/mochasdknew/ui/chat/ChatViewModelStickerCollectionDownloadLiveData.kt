/*
 * Builds a fresh SaveToListLiveData of ChatViewModel.StickerCollectionEvent on each invocation,
 * keeping no instance between calls.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.SaveToListLiveData

internal object  ChatViewModelStickerCollectionDownloadLiveData : () -> SaveToListLiveData<ChatViewModel.StickerCollectionEvent> {
    override fun invoke(): SaveToListLiveData<ChatViewModel.StickerCollectionEvent> = SaveToListLiveData()
}
