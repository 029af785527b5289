/*
 * Reads and clears Contact rows, adding these to the shared BaseDao writes; getContact yields null
 * when no row has that contactId.
 */
package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.Contact

@Dao
abstract class ContactDao : BaseDao<Contact> {
    @Query("DELETE FROM Contact")
    abstract fun deleteAll()

    @Query("SELECT * FROM Contact WHERE contactId=:contactId")
    abstract fun getContact(contactId: String?): Contact?

    @get:Query("SELECT * FROM Contact")
    abstract val allContact: List<Contact>
}
