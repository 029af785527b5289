package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.UploadFileMessage

/**
 * Files already uploaded, by local path, so a resend can reuse the server copy.
 */
@Dao
abstract class UploadFileMessageDao : BaseDao<UploadFileMessage> {
    @Query("DELETE FROM UploadFileMessage WHERE filePath =:path")
    abstract fun deleteByPath(path: String?)

    @Query("DELETE FROM UploadFileMessage")
    abstract fun deleteAll()

    @Query("SELECT * FROM UploadFileMessage WHERE filePath =:path")
    abstract fun getUploadFileMessage(path: String?): UploadFileMessage?
}
