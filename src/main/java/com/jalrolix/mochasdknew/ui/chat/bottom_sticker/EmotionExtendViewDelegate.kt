package com.jalrolix.mochasdknew.ui.chat.bottom_sticker

import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection

/**
 * What BottomChatViewController asks of the emoji and sticker panel (EmotionExtendView).
 */
interface EmotionExtendViewDelegate {
    /** Sizes the panel to height pixels. */
    fun show(height: Int)

    /** The pages: an emoji list, the recent collection (id -2) and the sticker collections. */
    fun bindData(items: List<Any>?)

    fun progressDownloadStickerCollection(stickerCollection: StickerCollection)

    fun stickerCollectionDeleted(stickerCollection: StickerCollection, isHasStickyStart: Boolean)

    /** Moves or adds a sticker at the front of the recent collection. */
    fun addStickerToRecent(sticker: Sticker)

    fun stateDownloadStickerChange(stickerCollection: StickerCollection)

    fun hideView()
}
