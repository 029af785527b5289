/*
 * Reads contacts and phone numbers either from the device address book, which may return null, or
 * from the app database, and writes phone numbers back into that database.
 */
package com.jalrolix.core.handler.contact

import com.jalrolix.database.entity.Contact
import com.jalrolix.database.entity.PhoneNumber

import java.util.ArrayList

interface ContactLocalSource {
    fun loadAllContactFromDevice(): ArrayList<Contact>?
    fun loadAllPhoneNumberFromDevice(): ArrayList<PhoneNumber>?
    fun loadAllContact(): ArrayList<Contact>
    fun loadAllPhoneNumber(includeAll: Boolean = true): ArrayList<PhoneNumber>
    fun updatePhoneNumbers(phones: List<PhoneNumber>)
    fun updatePhoneNumber(phones: PhoneNumber)
    fun insertPhoneNumber(phone: PhoneNumber): Long
    fun insertPhoneNumbers(phone: List<PhoneNumber>): LongArray
}
