/*
 * Holds one contact's number, display names, avatar data, presence flags and profile fields as a
 * serializable entity. Display text comes from fallback chains over name, nickName and jidNumber.
 * Equality is keyed on jidNumber and name. Whether the contact can chat, call or show as online is
 * derived from state and statePresence. JSON helpers fill fields from server replies and build
 * small request objects. The addRoster setter and register() share the isNewRegister flag.
 */
package com.jalrolix.database.entity

import com.google.i18n.phonenumbers.Phonenumber
import com.jalrolix.database.DBConstants
import com.jalrolix.mochasdknew.common.MochaSDKManager
import java.io.Serializable
import org.json.JSONObject

class PhoneNumber : Serializable {
    var jidNumber: String? = null
    var phoneProtocol: Phonenumber.PhoneNumber? = null
    var rawNumber: String? = null
    var contactId: String? = null
    var name: String? = null
    var nameUnicode: String? = null
    var lastChangeAvatar: String? = null
    var nickName: String? = null
    var avatarName: String? = null
    var operator: String?= null
    var avatarLocal: String?= null
    var avatarVerify: String?= null
    var isDisable: Boolean = false
    var isPending: Boolean = false
    var isChecked: Boolean = false

    var lastOnline: Long = 0
    var status: String? = null
    private var online: Boolean = false
    // Only flags a new registration; the value itself is not stored
    var addRoster = 0
        set(value) {
            // Only the value 1 has an effect, and nothing here clears the flag: setting 1 and then
            // 0 leaves isNewRegister true.
            if (value == 1) {
                isNewRegister = true
            }
        }
    var id: Long = 0L
    var type = 0
    var isTyping: Boolean = false
    var isNewRegister: Boolean = false
    var isJoined: Boolean = false
    var isUsingDesktop: Boolean = false
    var gender = -1
    var birthDay: Long = -1
    var state = DBConstants.CONTACT.NONE
    /**
     * The SDK setting is read once, when the object is built, so an instance keeps the value that
     * was current at that moment.
     */
    var isContact = MochaSDKManager.getInstance().isUseContact
    var statePresence = -1
    var birthdayString = ""
    var lastSeen: Long = -1
    var favorite: Int = 0

    var preKey: String? = null
    var role = 2
    var position = -1

    constructor()

    constructor(jidNumber: String) {
        this.jidNumber = jidNumber
    }

    constructor(jidNumber: String, name: String?) {
        this.jidNumber = jidNumber
        this.name = name
        // Only this constructor marks the contact ACTIVE; the others keep the default state.
        this.state =  DBConstants.CONTACT.ACTIVE
    }

    constructor(contactId: String?, name: String?, nothing: Int) {
        // Fills contactId rather than jidNumber and leaves state at its default.
        this.contactId = contactId
        this.name = name
    }

    fun setUsingDesktop(usingDesktop: Int) {
        isUsingDesktop = usingDesktop == 1
    }


    val showName: String
        /**
         * return name num (name contact - mocha name - phone number)
         */
        get() {
            // The literal text "null" counts as absent. For example, name "null" with nickName
            // "An" gives "An", and if all three are missing the result is "".
            if (!name.isNullOrEmpty() && name != "null") {
                return name!!
            }
            if (!nickName.isNullOrEmpty() && nickName != "null") {
                return nickName!!
            }
            return jidNumber ?: ""
        }

    val senderName: String
        get() {
            var nameNumber: String
            if (isContact) {
                // Here only a null name falls through; an empty name is returned as is. A null
                // jidNumber renders as the text "null". For example, jid "0901" with nickName "An"
                // gives "0901 (An)".
                nameNumber =
                    name ?: if (!nickName.isNullOrEmpty() && nickName != "null") {
                        "$jidNumber ($nickName)"
                    } else {
                        jidNumber.toString()
                    }

            } else if (!nickName.isNullOrEmpty() && nickName != "null") {
                nameNumber = "$jidNumber ($nickName)"
            } else {
                nameNumber = jidNumber.toString()
            }
            return nameNumber
        }

    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        // Mixes the same two fields that equals compares, so equal objects hash alike.
        result = prime * result + (jidNumber?.hashCode() ?: 0)
        result += (name?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (javaClass != other.javaClass) {
            return false
        }
        val otherPhoneNumber = other as PhoneNumber
        val inputNumber: String? = otherPhoneNumber.jidNumber
        val inputName: String? = otherPhoneNumber.name
        // A null jidNumber never matches. Names are compared null-safely, so two null names are
        // equal.
        return if (inputNumber != null && inputNumber == jidNumber) {
            inputName == name
        } else false
    }

    fun equalsValues(o: Any?): Boolean {
        if (o == null) {
            return false
        }
        if (javaClass != o.javaClass) {
            return false
        }
        val other = o as PhoneNumber
        val inputNumber = other.jidNumber
        val inputContactId = other.contactId
        val inputName = other.name
        val inputFavorite = other.favorite
        // Stricter than equals: it also compares contactId and favorite, and it rejects null
        // contactId or name on either side.
        return (inputNumber != null && inputNumber == jidNumber
                && inputContactId != null && inputContactId == contactId
                && inputName != null && inputName == name
                && inputFavorite == favorite)
    }

    override fun toString(): String {
        return "PhoneNumber: " +
                "Id: " + id +
                "\nNumber jid: " + jidNumber +
                "\nNumber raw: " + rawNumber +
                "\nstate: " + state +
                "\nstatus: " + status +
                "\ncId: " + contactId +
                "\nName: " + name +
                "\nName unicode: " + nameUnicode +
                "\nMochaName: " + nickName +
                "\nLastAva: " + lastChangeAvatar +
                "\nLastOn: " + lastOnline +
                "\nonline: " + online +
                "\nFavorite: " + favorite +
                "\nGender: " + gender +
                "\nLastSeen: " + lastSeen +
                "\nBirthdayString: " + birthdayString +
                "\nnickName: " + nickName + "\n"
    }

    fun register(): Int {
        // Reports the addRoster flag back as 1 or 0.
        return if (isNewRegister) 1 else 0
    }

    val isReeng: Boolean get() {
        // True when either state field is ACTIVE or DEACTIVE.
        return state == DBConstants.CONTACT.ACTIVE || statePresence == DBConstants.CONTACT.ACTIVE
                || state == DBConstants.CONTACT.DEACTIVE || statePresence == DBConstants.CONTACT.DEACTIVE
    }

    fun setOnline(online: Boolean) {
        this.online = online
    }

    fun isOnline(): Boolean {
        // The stored online flag counts only while isReeng holds.
        return isReeng && online
    }

    fun getJsonObject(isOnMedia: Boolean): JSONObject {
        val jsonObject = JSONObject()
        try {
            // A failed put is swallowed, so the returned object may lack keys.
            jsonObject.put("cmsisdn", jidNumber)
            jsonObject.put("cname", name)
        } catch (e: Exception) {
        }
        return jsonObject
    }

    fun setJsonObject(jO: JSONObject) {
        // Missing keys default to 0 for state and to -1 for gender.
        state = jO.optInt("state")
        status = jO.optString("status")
        gender = jO.optInt("gender", -1)
        birthdayString = jO.optString("birthdayStr")
        lastChangeAvatar = jO.optString("lavatar","")
        // A "0" timestamp is normalised to an empty string here.
        if (lastChangeAvatar == "0") lastChangeAvatar = ""
        val tempName = jO.optString("name")
        if (tempName != null) {
            // optString returns "" for a missing key, so nickName becomes "" in that case, while
            // the text "null" becomes a real null.
            nickName = if (tempName == "null") null else tempName
        }
        preKey = jO.optString("e2e_prekey")
    }

    fun setJsonObjectSearchUser(jO: JSONObject, birthday: Long) {
        jidNumber = jO.optString("msisdn")
        name = jO.optString("name")
        status = jO.optString("status")
        gender = jO.optInt("gender", -1)
        birthdayString = jO.optString("birthdayStr")
        lastChangeAvatar = jO.optString("lastChangeAvatar", null)
        // Unlike setJsonObject, a "0" timestamp becomes null here.
        if (lastChangeAvatar == "0") lastChangeAvatar = null
        // Search results are always marked ACTIVE, whatever the reply says.
        state =  DBConstants.CONTACT.ACTIVE
    }

    fun jsonObjectForOnMedia(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("name", name)
            // Uses the keys "name" and "phone", unlike the "cname" and "cmsisdn" keys in
            // getJsonObject.
            jsonObject.put("phone", jidNumber)
        } catch (e: Exception) {
        }
        return jsonObject
    }


    /**
     * Roles 0 and 1 count as admin; the default role 2 does not.
     */
    fun isAdmin() = (role == 1) || (role == 0)

    val phone: String
        get() = jidNumber ?: ""

    val isCanOpenChat: Boolean get() {
        // Applies the same state rule as isReeng.
        return state == DBConstants.CONTACT.ACTIVE || statePresence == DBConstants.CONTACT.ACTIVE
                || state == DBConstants.CONTACT.DEACTIVE || statePresence == DBConstants.CONTACT.DEACTIVE
    }

    val isCanOpenCall: Boolean get() {
        // Applies the same state rule as isReeng and isCanOpenChat.
        return state == DBConstants.CONTACT.ACTIVE || statePresence == DBConstants.CONTACT.ACTIVE
                || state == DBConstants.CONTACT.DEACTIVE || statePresence == DBConstants.CONTACT.DEACTIVE
    }

}
