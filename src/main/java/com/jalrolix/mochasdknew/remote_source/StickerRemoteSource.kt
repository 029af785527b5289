/*
 * Declares the two server fetches of the sticker store: the list of collections, declared to
 * throw, and one collection's stickers.
 */
package com.jalrolix.mochasdknew.remote_source

import com.jalrolix.database.entity.Sticker
import com.jalrolix.mochasdknew.model.api.StickerCollectionResponse

/**
 * The sticker store on the server.
 */
interface StickerRemoteSource {
    fun getListSticker(collection_id: Int): List<Sticker>?

    @Throws(Exception::class)
    fun getListStickerCollection(): StickerCollectionResponse?
}
