package com.jalrolix.mochasdknew.sticker

import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.database.entity.StickerCollection

/**
 * Download request that carries its StickerCollection; the id is "sticker_" plus collectionId, so
 * 42 gives "sticker_42".
 */
class StickerDownloadRequest(
    val stickerCollection: StickerCollection,
    url: String,
    path: String
) : DownloadRequest("sticker_${stickerCollection.collectionId}", url, path)
