/*
 * Android implementation that queries the device address book through ContentResolver and reads
 * and writes stored contacts and phone numbers through MochaSDKDB DAOs. Device queries return null
 * when the query yields no cursor or no rows. Phone reading also needs the account's country code,
 * which is used to parse each raw number with libphonenumber. Numbers that parse as valid are
 * formatted to E.164 and then passed through PhoneNumberHelper, and invalid ones are dropped. The
 * database methods hand calls straight to the DAOs and copy results into new ArrayLists.
 */
package com.jalrolix.core.handler.contact

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Contact
import com.jalrolix.database.entity.PhoneNumber

import java.util.ArrayList

internal class ContactLocalSourceImp constructor(
    private val context: Context,
    private val mochaSDKDB: MochaSDKDB,
    private val accountHandler: ReengAccountHandler
) : ContactLocalSource {

    /**
     * Lazy, so the resolver and the singleton helpers are fetched on first use rather than at
     * construction.
     */
    private val contentResolver: ContentResolver by lazy { context.contentResolver }
    private val phoneUtils: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }
    private val phoneNumberHelper: PhoneNumberHelper by lazy { PhoneNumberHelper.getInstant() }

    companion object {
        /**
         * getContactFromCursor reads these columns by index 0, 1 and 2, so their order here must
         * stay _ID, DISPLAY_NAME, STARRED.
         */
        private val PROJECTION_CONTACT = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED
        )
        /**
         * Phone rows are read by column name, so order does not matter here. Each name still has
         * to be present, because getColumnIndex returns -1 for a missing column.
         */
        private val PROJECTION_PHONE = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.STARRED
        )
    }

    /**
     * Loads only contacts with HAS_PHONE_NUMBER = 1, sorted case-insensitively by display name
     * through upper(). Returns null if the resolver gives no cursor.
     */
    override fun loadAllContactFromDevice(): ArrayList<Contact>? {
        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            PROJECTION_CONTACT,
            ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
            arrayOf("1"), "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC", null
        )

        if (cursor != null) {
            return getContactsFromCursor(cursor)
        }
        return null
    }

    override fun loadAllPhoneNumberFromDevice(): ArrayList<PhoneNumber>? {
        // Returns null without querying when there is no account or no country code, since every
        // number is parsed against that code.
        val account = accountHandler.reengAccount ?: return null
        val countryCode = account.countryCode ?: return null

        // With no selection, every phone row of every contact is returned, so a contact with three
        // numbers yields three rows.
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            PROJECTION_PHONE, null, null, "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC"
        )

        if (cursor != null) {
            return getPhonesFromCursor(cursor, countryCode)
        }
        return null
    }

    override fun loadAllContact(): ArrayList<Contact> {
        return ArrayList(mochaSDKDB.contactDao().allContact)
    }

    override fun loadAllPhoneNumber(includeAll: Boolean): ArrayList<PhoneNumber> {
        return ArrayList(mochaSDKDB.phoneNumberDao().getPhoneNumbers())
    }

    override fun updatePhoneNumbers(listPhone: List<PhoneNumber>) {
        mochaSDKDB.phoneNumberDao().update(listPhone)
    }

    override fun updatePhoneNumber(phoneNumber: PhoneNumber) {
        mochaSDKDB.phoneNumberDao().update(phoneNumber)
    }

    override fun insertPhoneNumber(phoneNumber: PhoneNumber): Long {
        return mochaSDKDB.phoneNumberDao().insert(phoneNumber)
    }

    override fun insertPhoneNumbers(phoneNumbers: List<PhoneNumber>): LongArray {
        return mochaSDKDB.phoneNumberDao().insert(phoneNumbers)
    }

    /**
     * A cursor with zero rows is closed and gives null rather than an empty list. Any list
     * returned here therefore has at least one contact.
     */
    private fun getContactsFromCursor(cursor: Cursor): ArrayList<Contact>? {
        if (cursor.count == 0) {
            cursor.close()
            return null
        }
        val listContact = ArrayList<Contact>()
        // A fresh cursor sits before the first row, so moveToNext visits each row exactly once.
        while (cursor.moveToNext()) {
            val contact = getContactFromCursor(cursor)
            listContact.add(contact)
        }
        cursor.close()
        return listContact
    }

    private fun getContactFromCursor(cursor: Cursor): Contact {
        val contact = Contact()
        contact.contactId = cursor.getString(0)
        contact.name = cursor.getString(1)
        contact.favorite = cursor.getInt(2)
        return contact
    }

    /**
     * Zero rows give null, but rows that are all invalid give an empty list, so callers see two
     * different "nothing" results.
     */
    private fun getPhonesFromCursor(cursor: Cursor, countryCode: String): ArrayList<PhoneNumber>? {
        if (cursor.count == 0) {
            cursor.close()
            return null
        }
        val listPhone = ArrayList<PhoneNumber>()
        while (cursor.moveToNext()) {
            val phone = getPhoneNumberFromCursor(cursor, countryCode)
            if (phone != null) listPhone.add(phone)
        }
        cursor.close()
        return listPhone
    }

    private fun getPhoneNumberFromCursor(cursor: Cursor, countryCode: String): PhoneNumber? {
        // A missing number makes the row skipped, and the caller drops the null.
        val rawPhoneNumber =
            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                ?: return null
        if (rawPhoneNumber.isNullOrEmpty()) return null
        val phoneNumberProtocol =
            phoneNumberHelper.getPhoneNumberProtocol(phoneUtils, rawPhoneNumber, countryCode)
        // Only numbers the helper accepts as valid are kept. Any other row returns null.
        if (phoneNumberHelper.isValidPhoneNumber(phoneUtils, phoneNumberProtocol)) {
            // E.164 is the plus sign, country code and national number with no spaces, for example
            // "+84912345678". That string is then converted by getNumberJidFromNumberE164 before
            // being stored.
            val phoneNumber = phoneNumberHelper.getNumberJidFromNumberE164(
                phoneUtils.format(
                    phoneNumberProtocol,
                    PhoneNumberUtil.PhoneNumberFormat.E164
                )
            )
            val phone = PhoneNumber(phoneNumber)
            // The id is the device data row _ID, and contactId links the number to the Contacts
            // row loaded by loadAllContactFromDevice.
            phone.id =
                cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
            phone.contactId =
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
            phone.name =
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            // The parsed libphonenumber object is kept alongside the converted string, so later
            // code does not have to parse it again.
            phone.phoneProtocol = phoneNumberProtocol
            // STARRED is stored as an int favourite flag, matching how contact favourites are
            // read.
            phone.favorite =
                cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED))
            return phone
        }
        return null
    }

}
