/*
 * Applies contact data carried in an XMPP presence to locally held PhoneNumber entries. The
 * presence's contactInfo text is parsed as JSON, and each item in its "contacts" array is matched
 * by its "cmsisdn" value against a map from number to PhoneNumber lists. Every PhoneNumber in a
 * matched list is updated in place from the item's fields. The updated entries are collected and
 * returned. The result is null when the presence has no contactInfo or no "contacts" key.
 */
package com.jalrolix.core.handler.contact

import android.text.TextUtils

import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.entity.PhoneNumber

import org.jivesoftware.smack.packet.Presence
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class UpdateContactPresenceImp(
        private val xmppManager: XMPPManager
) : UpdateContactPresence {

    override fun updatePhoneByPresence() {
    }

    override fun updateContactPresenceV3(presence: Presence, mapListPhone: HashMap<String, ArrayList<PhoneNumber>>): List<PhoneNumber>? {
        val contactArrayList: ArrayList<PhoneNumber>
        // A malformed contactInfo string makes the JSONObject constructor throw JSONException,
        // which is not caught here.
        val contactInfo = presence.contactInfo ?: return null
        val rootObjPresence = JSONObject(contactInfo)
        if (rootObjPresence.has("contacts")) {
            val contacts: JSONArray = rootObjPresence.getJSONArray("contacts")
            contactArrayList = ArrayList()
            for (i in 0 until contacts.length()) {
                // opt gives null for a missing key, and the safe cast gives null for a non-string
                // value such as a number, so those items are skipped.
                val msisdn = contacts.getJSONObject(i).opt("cmsisdn") as? String
                val phoneNumberFromNumber = msisdn?.let { mapListPhone[it] }
                // Items whose number is absent from the map, or maps to an empty list, add
                // nothing.
                if (phoneNumberFromNumber?.isNotEmpty() == true) {
                    val itemObj: JSONObject = contacts.getJSONObject(i)
                    updatePhoneNumberV3(itemObj, phoneNumberFromNumber)?.let { contactArrayList.addAll(it) }
                }
            }
            // This can be an empty list when contacts exist but none match. If the same number
            // appears twice, its PhoneNumber objects are added twice.
            return contactArrayList
        }
        return null
    }

    private fun updatePhoneNumberV3(itemObj: JSONObject, list: List<PhoneNumber>?): List<PhoneNumber>? {
        // The check is true for both null and empty lists, so both return null.
        if (list?.isEmpty() != false) return null
        // -1 marks "not sent", and those fields are then left unchanged. getInt throws if the
        // value cannot be read as a number.
        val state: Int = if (itemObj.has("state")) itemObj.getInt("state") else -1
        val status: String? = if (itemObj.has("status")) itemObj.getString("status") else null
        val gender: Int = if (itemObj.has("gender")) itemObj.getInt("gender") else -1
        val birthdayStr: String? = if (itemObj.has("birthdayStr")) itemObj.getString("birthdayStr") else null
        var lavatar: String? = if (itemObj.has("lavatar")) itemObj.getString("lavatar") else null
        // An avatar value of "0" is treated as no avatar change, so lastChangeAvatar keeps its old
        // value.
        if (lavatar?.equals("0") == true) {
            lavatar = null
        }
        // These fields are read but not applied to the phone numbers
        if (itemObj.has("cover")) {
            itemObj.getString("cover")
        }
        if (itemObj.has("coverSId")) {
            itemObj.getString("coverSId")
        }
        if (itemObj.has("albums")) {
            itemObj.getString("albums")
        }
        if (itemObj.has("permission")) {
            itemObj.getInt("permission")
        }
        val name: String? = if (itemObj.has("name")) itemObj.getString("name") else null
        val operator: String? = if (itemObj.has("opr")) itemObj.getString("opr") else null


        // optInt yields 0 when "desktop" is missing, and only 1 counts as true. A missing key
        // therefore clears the desktop flag.
        val isUsingDesktop: Long = itemObj.optInt("desktop").toLong()

        if (itemObj.has("e2e_prekey")) {
            itemObj.getString("e2e_prekey")
        }

        list?.forEach {
            if (state != -1) {
                it.state = state
            }
            if (gender != -1) {
                it.gender = gender
            }
            // Empty or absent strings never overwrite existing values.
            if (!TextUtils.isEmpty(status)) {
                it.status = status
            }
            if (!TextUtils.isEmpty(lavatar)) {
                it.lastChangeAvatar = lavatar
            }
            if (!TextUtils.isEmpty(birthdayStr)) {
                // The isEmpty check has already excluded null, so the assertion cannot fail here.
                it.birthdayString = birthdayStr!!
            }
            if (!TextUtils.isEmpty(name)) {
                it.nickName = name
            }
            it.isUsingDesktop = isUsingDesktop == 1L
            // This is assigned unconditionally, so a presence without "opr" sets operator to null.
            it.operator = operator
            Timber.d("updatePhoneNumberV3 item: $it")
        }
        // The list passed in is returned and its elements were changed in place. The caller's map
        // therefore sees the same updates.
        return list
    }

}
