/*
 * Room queries for phone_number rows: lookups by number, deletes by contact or of every row, and
 * an add_roster flag, where rows with add_roster=1 are read by getPhoneNumbersUnSendRoster and
 * then cleared by id through updateAddRoster.
 */
package com.jalrolix.database.dao

import android.database.Cursor

import androidx.room.Dao
import androidx.room.Query

import com.jalrolix.database.entity.PhoneNumber

@Dao
abstract class PhoneNumberDao : BaseDao<PhoneNumber> {
    /**
     * Also resets last_change_status to 0 for the same ids.
     */
    @Query("UPDATE phone_number SET last_change_status=0,add_roster=0 WHERE id in (:ids)")
    abstract fun updateAddRoster(ids: List<Long>)

    @Query("UPDATE phone_number SET add_roster=0")
    abstract fun updateAllAddRoster()

    @Query("SELECT * FROM phone_number WHERE add_roster=1")
    abstract fun getPhoneNumbersUnSendRoster(): List<PhoneNumber>

    @Query("DELETE FROM phone_number WHERE contact_id=:contactId")
    abstract fun deletePhoneNumbersByContactId(contactId: String)

    @Query("select * from phone_number WHERE number=:number")
    abstract fun getByNumber(number: String): PhoneNumber?

    @Query("select * from phone_number LIMIT :limit")
    abstract fun getPhoneNumbers(limit: Int = 1): List<PhoneNumber>

    @Query("DELETE FROM phone_number")
    abstract fun deleteAll()

    /**
     * Returns an open Cursor over every row, which the caller must close.
     */
    @Query("SELECT * FROM phone_number")
    abstract fun getAllPhoneNumber(): Cursor
}
