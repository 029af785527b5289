package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.Sticker

@Dao
abstract class StickerDao : BaseDao<Sticker> {
    @Query("DELETE FROM Sticker WHERE collectionId=:collectionId")
    abstract fun deleteStickerByCollectionId(collectionId: Long)

    @Query("DELETE FROM Sticker")
    abstract fun deleteAll()

    /**
     * Stickers used before (recentIndex > 0), the latest first.
     */
    @Query("SELECT * FROM Sticker WHERE recentIndex > 0 ORDER BY recentIndex DESC")
    abstract fun loadRecent(): MutableList<Sticker>

    @Query("SELECT * FROM Sticker WHERE collectionId=:collectionId ORDER BY itemId ASC")
    abstract fun getStickersCollection(collectionId: Long): MutableList<Sticker>?

    @Query("SELECT * FROM Sticker WHERE collectionId = :collectionId AND itemId = :itemId")
    abstract fun getStickerById(collectionId: Long, itemId: Long): Sticker?
}
