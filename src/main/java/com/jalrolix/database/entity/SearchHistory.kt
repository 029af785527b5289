/*
 * Room row for one saved search; type tells a user entry (1) from a conversation entry (0).
 */
package com.jalrolix.database.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "search_table")
data class SearchHistory(@PrimaryKey(autoGenerate = true) var id: Int = 0,
                         var type: Int = 0,
                         var content: String? = null) {

    /**
     * Kept only in memory, not stored.
     */
    @Ignore
    var model: Any? = null

    companion object {
        const val USER_TYPE = 1
        const val CONVERSATION_TYPE = 0
    }
}
