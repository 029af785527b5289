package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.SearchHistory

@Dao
abstract class SearchHistoryDao : BaseDao<SearchHistory> {
    /**
     * Oldest entry first; the search screen shows them in reverse.
     */
    @Query("SELECT * FROM search_table ORDER BY id ASC")
    abstract fun getAllHistory(): List<SearchHistory>

    @Query("DELETE FROM search_table")
    abstract fun deleteAll()
}
