/*
 * Holds one chat thread's state: its key, members and admins, unread count, typing list, per-tab
 * pin times and group permission flags, plus a free-form JSON object. The hide, readTimeSeconds
 * and pin_time values are copied into jsonDataObject through updateKeyValueJson. The jsonData
 * getter re-serializes that object, so saving jsonData captures these in-memory changes. Setting
 * jsonData parses the string and reloads pinTime and readTimeSeconds from it, while hide is read
 * from the JSON on its first get. Equality and hashing use only conversationKey, so it must be
 * assigned before instances are compared or put in hashed collections.
 */
package com.jalrolix.database.entity

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.ReactionInfoNotification
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.TimerHelper

data class Conversation(var type: Int = 0) {
    var id: Long = 0
    lateinit var conversationKey: String
    var groupType: Int = 0
    var owner: String? = null

    var avatar: String? = null
        set(value) {
            // The string "0" is stored as null, so setting "0" leaves avatar null.
            field = if (value != "0") value else null
        }
    var groupClass = -1

    var lastSendMessage: Message? = null
    var messageUnread: Int = 0
    var draftMessage: String? = null

    lateinit var messages: MutableList<Message>

    var role: Int = 2
    var timeUpdate: Long = TimerHelper.getCurrentTime()

    var isSelect: Boolean = false

    var isSendSeenState: Boolean = false

    var isTyping: Boolean = false
    var jsonData: String? = null
        get() {
            // The getter rebuilds the string from jsonDataObject every time, so it returns null
            // whenever jsonDataObject is null, even if a string was assigned earlier.
            field = jsonDataObject?.toString()
            return field
        }
        set(value) {
            field = value
            if (field != null) {
                // After parsing, jsonDataObject holds the parsed data: pinTime is replaced by its
                // "pin_time" member, while readTimeSeconds only changes when the key is present.
                val json = JsonParser().parse(field)
                jsonDataObject = json?.asJsonObject
                if (jsonDataObject != null) {
                    // Gson returns null for a missing member, so JSON without "pin_time" clears
                    // every pin.
                    pinTime =
                        jsonDataObject?.getAsJsonObject("pin_time")

                    if (jsonDataObject?.has("readTimeSeconds") == true) {
                        readTimeSeconds = jsonDataObject!!.get("readTimeSeconds").asInt
                    }
                }
            }
        }
    var jsonDataObject: JsonObject? = null
    var timeSendMessageWasSeenNewest: Long = 0
    var phoneNumber: PhoneNumber? = null
    var packIdMessageWasSeenNewest: String? = null
    var privateThread: Int = 0
    var recentAddMessage: Boolean = false
    /**
     * -1 marks "not loaded yet". The first get reads "hide" from jsonDataObject, falls back to 0
     * and caches the result. The setter also writes the value into the JSON as a string.
     */
    var hide: Int = -1
        get() {
            if (field == -1) {
                var valueHide: Int = 0
                if (jsonDataObject != null) {
                    jsonDataObject?.let {
                        if (it.get("hide") != null) {
                            valueHide = it.get("hide").asInt
                        }
                    }
                }
                field = valueHide
            }
            return field
        }
        set(value) {
            field = value
            updateKeyValueJson("hide", "$value")
        }
    var countMember: Int = 0
        get() {
            // Counts the union of the own number (only while joined), members and admins. For
            // example, own number A with members [A, B] and admins [B, C] gives {A, B, C}, which
            // is 3. The result is cached until countedMember is set back to false.
            if (!countedMember) {
                // Distinct numbers of the current user, members and admins
                val distinctNumbers: MutableSet<String> = HashSet()
                if (joined) {
                    val myNumber = ReengAccountHandler.getInstanceNullAble()?.myNumber
                    if (!myNumber.isNullOrEmpty()) {
                        distinctNumbers.add(myNumber)
                    }
                }
                members?.let { distinctNumbers.addAll(it) }
                admins?.let { distinctNumbers.addAll(it) }

                field = distinctNumbers.size
                distinctNumbers.clear()
                countedMember = true
            }
            return field
        }
    var countedMember: Boolean = false

    var readTimeSeconds: Int = 0

    lateinit var listPhoneTyping: MutableList<PhoneNumber>

    var listReactionInfo: List<ReactionInfoNotification>? = null
    var listReactionMessage: List<ReactionInfoNotification>? = null
    var verifyAvatarGroup: String? = null
    var state: Int = 1
    var groupName: String? = null
    var joined: Boolean = true
    var permissionsGroup: String? = ""
    var members: MutableList<String>? = null
    var admins: MutableList<String>? = null
    var pinTime: JsonObject? = null
    var currentPage: Int = -1 //cache current page
    var startIdShowNotification: Long = -1

    /**
     * Group constructor: type defaults to 1 and the thread is marked as joined.
     */
    constructor(
        conversationKey: String,
        members: MutableList<String>,
        admins: MutableList<String>?,
        name: String,
        type: Int = 1
    ) : this(type) {
        this.members = members
        this.admins = admins
        groupName = name
        this.conversationKey = conversationKey
        joined = true
    }

    /**
     * Locks on this instance so that concurrent increments through this method are not lost.
     */
    @Synchronized
    fun increaseMessage() {
        messageUnread += 1
    }

    fun updateReadTimeSeconds(readTimeSeconds: Int) {
        this.readTimeSeconds = readTimeSeconds
        // Mirrors the value into jsonDataObject so that it survives a round trip through jsonData.
        updateKeyValueJson("readTimeSeconds", "$readTimeSeconds")
    }

    /**
     * Lets callers check before reading the lateinit listPhoneTyping, which throws if it is read
     * before assignment.
     */
    fun isListTypingInit() = this::listPhoneTyping.isInitialized

    fun getPhoneNumber(context: Context): PhoneNumber? {
        val mGroupName = when {
            // Only one-to-one threads pass groupName as the lookup name; all other types pass an
            // empty string.
            this.isPerson() -> groupName
            else -> ""
        }
        return ContactHandler.getInstance(context)
            .findPhoneNumberInMem(conversationKey, mGroupName)
    }

    fun getConversationName(context: Context): String {
        // Type 0 resolves a contact display name, type 4 uses the broadcast string resource, and
        // every other type uses groupName or "".
        return when (type) {
            0 -> ContactHandler.getInstance(context)
                .findPhoneNumberInMem(conversationKey, groupName).showName
            4 -> context.getString(R.string.ms_broadcast)
            else -> groupName ?: ""
        }
    }

    /**
     * Creates jsonDataObject if it is absent, and otherwise replaces any existing entry under the
     * key.
     */
    private fun updateKeyValueJson(key: String, value: String) {
        if (jsonDataObject == null) {
            jsonDataObject = JsonObject()
            jsonDataObject!!.addProperty(key, value)
        } else {
            jsonDataObject?.let {
                it.remove(key)
                it.addProperty(key, value)
            }
        }
    }

    private fun updateKeyValueJson(key: String, value: JsonObject) {
        if (jsonDataObject == null) {
            jsonDataObject = JsonObject()
            jsonDataObject!!.add(key, value)
        } else {
            jsonDataObject?.let {
                it.remove(key)
                it.add(key, value)
            }
        }
    }


    /**
     * Pins are stored per tab key. If the key is missing or pinTime is null, the result is 0. For
     * example, {"all":1500} returns 1500L.
     */
    fun getPinTime(keyTab: String = "all"): Long {
        val str = pinTime?.let {
            it.get(keyTab)?.asString
        }
        return str?.toLong() ?: 0L
    }

    fun setPinTime(keyTab: String, time: Long) {
        // A time of 0 unpins the tab. pinTime is the same JsonObject that is stored under
        // "pin_time" in jsonDataObject, so removing the key here also removes it from the
        // serialized JSON.
        if (time == 0L) {
            pinTime?.let {
                it.remove(keyTab)
            }
            return
        }

        if (pinTime == null) {
            pinTime = JsonObject()
            pinTime!!.addProperty(keyTab, time)
        } else {
            pinTime?.let {
                it.remove(keyTab)
                it.addProperty(keyTab, time)
            }
        }
        // Stores the pinTime object itself, not a copy, so later changes to pinTime show up in
        // jsonDataObject.
        updateKeyValueJson("pin_time", pinTime!!)
    }

    /**
     * Roles 0 and 1 count as admin; the default role of 2 does not.
     */
    val isAdmin: Boolean get() = 1 == role || role == 0

    // Falls back to default permission flags when none are set
    private fun getPermissionsGroupProvisional() : String{
        // The permission string holds seven '|'-separated flags, indexed 0 to 6 in the order of
        // the isPermissionGroup* methods below. The default is written back into permissionsGroup.
        // In the private default, adding members (1), forwarding (5) and screenshots (6) are off.
        if (permissionsGroup.isNullOrEmpty()){
            permissionsGroup = when(isPrivateConversation()){
                true -> "1|0|1|1|1|0|0"
                else -> "1|1|1|1|1|1|1"
            }
        }

        return permissionsGroup!!
    }

    fun isPermissionGroupChangeAvatarName() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        // getOrNull makes a short string deny the missing flags. For example, "1|1" leaves indexes
        // 2 to 6 false.
        return arrPermission.getOrNull(0) == "1"
    }

    fun isPermissionGroupAddMember() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(1) == "1"
    }

    fun isPermissionGroupPinMessage() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(2) == "1"
    }

    fun isPermissionGroupCreateVote() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(3) == "1"
    }

    fun isPermissionGroupSendAnyMessage() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(4) == "1"
    }

    fun isPermissionGroupForwardMessage() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(5) == "1"
    }

    fun isPermissionGroupTakeScreenShot() : Boolean {
        val arrPermission = getPermissionsGroupProvisional().split("|")
        return arrPermission.getOrNull(6) == "1"
    }

    fun addMember(member: String?) {
        // Null is ignored, the list is created on demand and duplicates are skipped. countedMember
        // is not reset, so a cached countMember keeps its old value.
        if (member == null) return
        if (members == null) members = ArrayList()
        if (!members!!.contains(member)) members?.add(member)
    }

    fun addAdmin(admin: String?) {
        if (admin == null) return
        if (admins == null) admins = ArrayList()
        if (!admins!!.contains(admin)) admins?.add(admin)
    }

    override fun equals(other: Any?): Boolean {
        // Reads the lateinit conversationKey on both sides, which throws if either one is unset.
        if (other is Conversation) {
            return conversationKey == other.conversationKey
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return conversationKey.hashCode()
    }


    fun getLastChangeThread(): Long {
        // Returns the time of the last message in the list, or 0 when the list is uninitialized or
        // empty.
        if (!this::messages.isInitialized) return 0
        if (messages.isNotEmpty())
            return messages[messages.size - 1].time
        return 0
    }

    fun getJsonString(): String {
        // Serializes the whole object with the shared Gson instance from GsonProvider.
        return GsonProvider.gsonInstance.toJson(this)
    }

    fun isEnableEncrypt(): Boolean {
        // True only for a one-to-one thread (type 0) whose groupClass is 2.
        if (type == 0 && 2 == groupClass) {
            return true
        }
        return false
    }

    fun isPerson(): Boolean {
        return 0 == type
    }

    fun isPrivateConversation(): Boolean {
        // A value of 1 marks the thread as private, which also selects the restricted default
        // permission flags.
        return privateThread == 1
    }


}
