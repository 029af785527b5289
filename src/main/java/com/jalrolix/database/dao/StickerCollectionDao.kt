package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.StickerCollection

@Dao
abstract class StickerCollectionDao : BaseDao<StickerCollection> {
    @Query("UPDATE StickerCollection SET dataJson=:json WHERE id=:id")
    abstract fun updateJsonData(json: String?, id: Long)

    @Query("UPDATE StickerCollection SET downloaded=:status WHERE id=:id")
    abstract fun updateDownload(status: Long, id: Long)

    @Query("DELETE FROM StickerCollection WHERE id=:id")
    abstract fun deleteStickerCollection(id: Long)

    @Query("DELETE FROM StickerCollection")
    abstract fun deleteAll()

    @get:Query("Select * from StickerCollection ORDER BY `order` DESC")
    abstract val allCollection: List<StickerCollection>

    @Query("Select * from StickerCollection WHERE collectionId =:collectionId")
    abstract fun getStickerCollectionById(collectionId: Long): StickerCollection?
}
