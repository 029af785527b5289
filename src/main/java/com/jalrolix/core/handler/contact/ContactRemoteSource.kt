/*
 * Declares the contact operations a remote backend must supply. Batch add, remove, lookup and
 * upload of phone-number lists return nullable lists, while paged search, server fetch, agencies
 * and profile return Resource wrappers.
 */
package com.jalrolix.core.handler.contact

import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber

interface ContactRemoteSource {

    fun addPhoneNumbers(list: ArrayList<PhoneNumber>): ArrayList<PhoneNumber>?

    fun removeListNumber(phoneNumbers: ArrayList<PhoneNumber>): ArrayList<PhoneNumber>?

    fun getUserInformation(phoneNumbers: List<String>): ArrayList<PhoneNumber>?

    fun uploadAllListNumber(phoneNumbers: List<PhoneNumber>): ArrayList<PhoneNumber>?

    fun searchContact(str: String, offset: Int = 1, limit: Int = 1): Resource<ArrayList<PhoneNumber>?>

    /**
     * Paging starts at offset 1 unless the caller passes another value.
     */
    fun getContactFromServer(offset: Int = 1): Resource<ArrayList<PhoneNumber>?>

    fun getAgencies(): Resource<ArrayList<Any>>

    /**
     * This overload takes a single number and wraps its result in Resource, unlike the list
     * overload above.
     */
    fun getUserInformation(phoneNumbers: String): Resource<PhoneNumber>

    fun getProfile(number: String): Resource<ArrayList<PhoneNumber>>

}
