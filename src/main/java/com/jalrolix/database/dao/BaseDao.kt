package com.jalrolix.database.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * Writes shared by every DAO. All of them block and run in their own transaction.
 */
interface BaseDao<T> {
    /**
     * Replaces a row that conflicts on a key; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(t: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(list: List<T>): LongArray

    @Delete
    fun delete(t: T)

    @Delete
    fun delete(list: List<T>)

    @Delete
    fun delete(list: ArrayList<T>)

    @Delete
    fun delete(list: MutableCollection<T>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(t: T)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(list: List<T>)
}
