/*
 * Holds one chat message's fields for storage, display and backup, and keeps extra data in a Gson
 * JsonObject that several properties read lazily and write back through updateKeyValueJson. The
 * jsonData string is the persisted form of that object. Its getter serializes jsonDataObject on
 * every read, and its setter parses the string and copies the timed-message settings into private
 * fields. Reactions, the user's own reaction, survey info and timed-message settings each sit
 * under their own key in that object, so a change made through one of those properties appears in
 * the next jsonData read. Java serialization writes jsonData after the default fields and
 * readObject parses it back, which is how the transient object survives.
 */
package com.jalrolix.database.entity

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.backup_restore.BackupMessageModel
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.model.event.NeedUpdateMessageEvent
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.convertSecondToHHMMSS
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.greenrobot.eventbus.EventBus

/**
 * Declared open, so subclasses can override the timed-message, E2E, backup and JSON methods marked
 * open below.
 */
open class Message : Serializable {


    companion object {
        const val NOT_DEFINE = 0
        const val TEXT = 1
        const val IMAGE = 2
        const val FILE = 3
        const val SHARE_VIDEO = 4
        const val VOICE_MAIL = 5
        const val LOCATION = 6
        const val SHARE_CONTACT = 7
        const val CALL = 8
        const val VIDEO_CALL = 9
        const val RECALL = 10
        const val CALL_OUT = 11
        const val NOTIFY = 12
        const val IMAGE_LINK = 13
        const val FAKE_CALL = 14
        const val DEEPLINK = 15
        const val STICKER = 16
        const val SURVEY = 17
        const val CREATE_SURVEY = 18
        const val ACTION_SURVEY = 19
        const val ENABLE_E2E = 20


        /**
         * Gives the wire name for a type constant. NOT_DEFINE, SURVEY and any unknown number give
         * an empty string. For every other constant, fromString reverses it, so IMAGE gives
         * "image", which gives back 2.
         */
        fun typeToString(msgType: Int): String {
            var type = ""
            when (msgType) {
                TEXT -> type = "text"
                IMAGE -> type = "image"
                FILE -> type = "file"
                SHARE_VIDEO -> type = "shareVideo"
                VOICE_MAIL -> type = "voicemail"
                LOCATION -> type = "location"
                SHARE_CONTACT -> type = "shareContact"
                CALL -> type = "call"
                VIDEO_CALL -> type = "videoCall"
                RECALL -> type = "restore"
                CALL_OUT -> type = "callOut"
                NOTIFY -> type = "notify"
                IMAGE_LINK -> type = "image_link"
                FAKE_CALL -> type = "fake_call"
                DEEPLINK -> type = "deeplink"
                STICKER -> type = "voicesticker"
                CREATE_SURVEY -> type = "poll_create"
                ACTION_SURVEY -> type = "poll_action"
                ENABLE_E2E -> type = "enable_e2e"
            }
            return type
        }

        /**
         * Matching is exact and case-sensitive. Any string not listed, including an empty one,
         * gives NOT_DEFINE.
         */
        fun fromString(text: String): Int {
            var type = NOT_DEFINE
            when (text) {
                "text" -> type = TEXT
                "image" -> type = IMAGE
                "file" -> type = FILE
                "shareVideo" -> type = SHARE_VIDEO
                "voicemail" -> type = VOICE_MAIL
                "location" -> type = LOCATION
                "shareContact" -> type = SHARE_CONTACT
                "call" -> type = CALL
                "videoCall" -> type = VIDEO_CALL
                "restore" -> type = RECALL
                "callOut" -> type = CALL_OUT
                "notify" -> type = NOTIFY
                "image_link" -> type = IMAGE_LINK
                "fake_call" -> type = FAKE_CALL
                "deeplink" -> type = DEEPLINK
                "voicesticker" -> type = STICKER
                "poll_create" -> type = CREATE_SURVEY
                "poll_action" -> type = ACTION_SURVEY
                "enable_e2e" -> type = ENABLE_E2E
            }
            return type
        }

        const val DOWNLOAD_NONE = 0
        const val DOWNLOAD_NORMAL = 1
        const val DOWNLOAD_VIDEO_RECEIVE = 2
    }

    var senderName: String? = null
    var senderAvatar: String? = null
    var messageType = 0
    var duration: Long = 0
    var id: Long = 0
    var heightImage = 0
    var widthImage = 0
    var filePath: String? = null
    var status = 0
    var readState = 0
    var directLink: String? = null
    var fileName: String? = null
    var content: String? = null
    var conversationId: Long = -1
    var packetId: String = ""
    /**
     * Defaults to the moment the object is created. The four-argument constructor overwrites it
     * with the given time.
     */
    var time: Long = TimerHelper.getCurrentTime()
    var senderNumber: String = ""
    var conversationKey: String = ""
    var positionType = -1
    var widthShow = 0
    var heightShow = 0
    var fileSize: Long = 0
    var isUseOriginPath = false
    var downloadType: Int = DOWNLOAD_NORMAL
    var stickerPath: String? = null
    var isDownloaded: Boolean = false
    var shareContacts: List<PhoneNumber>? = null
    @Transient
    var spannable: SpannableString? = null
    var isTagAll = false
    var tagContent: String? = null
    private var _listTagContent: ArrayList<TagMember>? = null
    /**
     * Returns null whenever tagContent is empty. Otherwise it parses tagContent as a JSON array of
     * TagMember and caches the result.
     */
    val listTagContent: ArrayList<TagMember>?
        get() {
            if (TextUtils.isEmpty(tagContent)) {
                return null
            }
            // A cached list that is null or empty is parsed again on each read, so an empty array
            // in tagContent is re-parsed every time.
            if (_listTagContent.isNullOrEmpty()) {
                try {
                    _listTagContent = GsonProvider.getGsonInstance().fromJson<ArrayList<TagMember>>(
                        tagContent,
                        object : TypeToken<ArrayList<TagMember>>() {

                        }.type)
                } catch (e: Exception) {
                    // tag content that can't be parsed leaves the list as it was
                }
            }
            return _listTagContent
        }
    var resendCount = 0
    var resendLoadFromDB = false
    var statePreSend: Int = 0
    var timeEvent: Long = 0

    var direction = 0
    var originPath: String? = null
    var ratio: Float = 0f
    var callState = 0
    var fileId: String? = null
    var isCrawlingUrl = false
    var isFailure = false
    var isLoading: Boolean = false
    var isParseDeeplink = false
    var deeplink: DeeplinkInformation? = null
        get() {
            if (!isParseDeeplink && field == null) {
                // The flag is set before parsing, so a parse that throws is never retried and
                // later reads return null. A null directLink also leaves the value null for good.
                isParseDeeplink = true
                directLink?.let {
                    field = GsonProvider.getGsonInstance().fromJson<DeeplinkInformation>(
                        it,
                        object : TypeToken<DeeplinkInformation>() {
                            
                        }.type)
                }
            }
            return field
        }
    private var getSurveyInfo = false
    var surveyInfo: String? = null
        get() {
            if (!getSurveyInfo) {
                // Read only once. A later change to jsonDataObject made other than through this
                // setter is not seen. survey_info must be a JSON primitive for asString to work.
                field = jsonDataObject?.get("survey_info")?.asString
                getSurveyInfo = true
            }
            return field
        }
        set(value) {
            // Null or empty removes the key, so a later jsonData read carries no survey_info. Any
            // other value replaces it.
            if (value.isNullOrEmpty()) {
                jsonDataObject?.remove("survey_info")
            } else {
                updateKeyValueJson("survey_info", value)
            }
            field = value
        }
    var timeDuration: String? = null
        get() {
            // Worked out from duration on first read and cached. If duration changes later, the
            // cached text stays as it was unless this field is set back to null. The two
            // properties below behave the same way for time and fileSize.
            if (field == null) {
                field = CoreUtils.getTimeString(duration)
            }
            return field
        }

    var timeMessage: String? = null
        get() {
            if (field == null) {
                field = Utils.getTimeStateMessage(time)
            }
            return field
        }
    var convertedFileSize: String? = null
        get() {
            if (field == null) {
                field = Utils.readableFileSize(fileSize)
            }
            return field
        }
    var jsonData: String? = null
        get() {
            // Rebuilt from jsonDataObject on every read. Edits made to the object through other
            // properties therefore appear here without setting this string.
            val jsonStr = jsonDataObject?.toString()
            field = jsonStr
            return jsonStr
        }
        set(jsonData) {
            // A null string leaves jsonDataObject as it was, so the getter still returns the
            // earlier content.
            field = jsonData
            jsonData?.let {
                // The string must parse to a JSON object. Malformed text or a non-object such as
                // an array makes this throw.
                jsonDataObject = JsonParser().parse(it).asJsonObject
                jsonDataObject?.let {
                    if (it.has("timedMessage")) {
                        val timedMessage =
                            it.getAsJsonObject("timedMessage")
                        timedMessage?.let { jObj ->
                            readTimeSecondsValue =
                                jObj["readTimeSeconds"].asInt
                            timedMessExpiredTime =
                                jObj["expiredTime"].asLong
                        }
                    }
                }
            }
        }
    var videoThumb: String? = null
    var videoThumbLocal: String? = null
    var messageEncrypt: String? = null
    var listImageInformation: List<ImageInformationMessage>? = null
    var hasDeleteTimedMessage = false
    var targetPacketIdE2E: String? = null

    var keySearchMessage: String? = null

    var isShowSendState: Boolean = false
    var isLastSendMessage: Boolean = false
    var isShowInfo: Boolean = false
    var isShowAvatar: Boolean = false
    var isParseReactions = false
    /**
     * Parsed once from the "reactions" object. Each key is a reaction number and each value is a
     * count, so {"1":2,"3":1} becomes [(1,2),(3,1)]. If the key is absent, the list stays null.
     */
    var listReaction: MutableList<ReactionValue>? = null // default reaction (key, value)
        get() {
            if (!isParseReactions) {
                isParseReactions = true
                jsonDataObject?.get("reactions")?.asJsonObject?.let {
                    field = ArrayList()
                    for (entry in it.entrySet()) {
                        // Keys must be integer strings. Any other key makes toInt throw.
                        field!!.add(ReactionValue(entry.key.toInt(), entry.value.asInt))
                    }
                }
            }
            return field
        }
    var reactionsJO: JsonObject? = null
        set(value) {
            // Writes into jsonDataObject but does not reset isParseReactions. listReaction sees
            // this value only if it has not been read yet.
            field = value
            value?.let {
                updateKeyValueJson("reactions", it)
            }
        }
    var countReaction: Int = -1
        get() {
            // -1 means "not computed yet". The first read sums the counts in listReaction, so
            // [(1,2),(3,1)] gives 3. An absent list gives 0.
            if (field == -1) {
                field = 0
                listReaction?.forEach {
                    field += it.value
                }
            }
            return field
        }
    /**
     * -2 means "not loaded yet". The getter then reads my_reaction and falls back to -1 when it is
     * missing.
     */
    var myReaction: Int = -2
        set(value) {
            // Values from 0 up are written to the JSON only when they differ from the current
            // field. -1 removes the key. Any other value changes only the field. Setting 2 while
            // the field still holds -2 writes my_reaction 2.
            if (value > -1 && value != field) {
                updateKeyValueJson("my_reaction", value)
            } else if(value == -1){
                jsonDataObject?.remove("my_reaction")
            }
            field = value
        }
        get() {
            if (field == -2) {
                field = jsonDataObject?.get("my_reaction")?.asInt ?: -1
            }
            return field
        }
    @Transient
    var jsonDataObject: JsonObject? = null

    /**
     * đinh nghia so giay
     * - 0 la off
     * - > 0 la on và dem thuwf
     */
    @SerializedName("readTimeSeconds")
    private var readTimeSecondsValue: Int = 0

    /**
     * Setting it goes through setTimedMessage, so jsonData keeps it and the expiry restarts.
     */
    var readTimeSeconds: Int
        /**
         * The JvmName keeps these accessors from clashing on the JVM with the getReadTimeSeconds
         * and setReadTimeSeconds functions declared below.
         */
        @JvmName("readTimeSecondsValue") get() = readTimeSecondsValue
        @JvmName("readTimeSecondsValue") set(value) = setTimedMessage(value, -1)

    /**
     * Time in millis at which the timed message expires, -1 when not set
     */
    private var timedMessExpiredTime: Long = -1

    var isPlaying = false

    var progress = 0

    val listReactionMessage: IntArray
        get() = IntArray(6)


    constructor()

    @JvmOverloads
    constructor(
        senderNumber: String, conversationKey: String,
        time: Long, packetId: String
    ) {
        this.senderNumber = senderNumber
        this.conversationKey = conversationKey
        this.time = time
        this.packetId = packetId
    }

    var replyMessage: ReplyMessage? = null

    /**
     * A null argument leaves any existing replyMessage in place. Otherwise it stores a snapshot,
     * so later edits to the source message do not reach the reply.
     */
    fun setReplyMessage(message: Message?) {
        if (message != null) {
            val replyMess = ReplyMessage(
                message.senderNumber,
                message.messageType, message.packetId, message.time
            )
            replyMess.filePath = message.filePath
            replyMess.link = message.directLink
            replyMess.ratio = message.ratio
            replyMess.body = message.content
            replyMessage = replyMess
        }
    }

    val isNeedDefinePositionType: Boolean get() {
        // True for every type except NOTIFY and SURVEY. For those two, it is true only while
        // positionType is still -1.
        return (messageType != Message.NOTIFY && messageType != Message.SURVEY) || positionType == -1
    }

    fun isVideoCall(): Boolean {
        return VIDEO_CALL == messageType
    }

    /**
     * Creates jsonDataObject on first use. The three overloads differ only in value type: string,
     * number, or nested object.
     */
    private fun updateKeyValueJson(key: String, value: String) {
        if (jsonDataObject == null) {
            jsonDataObject = JsonObject()
            jsonDataObject?.addProperty(key, value)
        } else {
            jsonDataObject!!.remove(key)
            jsonDataObject!!.addProperty(key, value)
        }
    }

    private fun updateKeyValueJson(key: String, value: Int) {
        if (jsonDataObject == null) {
            jsonDataObject = JsonObject()
            jsonDataObject?.addProperty(key, value)
        } else {
            jsonDataObject!!.remove(key)
            jsonDataObject!!.addProperty(key, value)
        }
    }

    private fun updateKeyValueJson(key: String, value: JsonObject) {
        if (jsonDataObject == null) {
            jsonDataObject = JsonObject()
            jsonDataObject?.add(key, value)
        } else {
            jsonDataObject!!.remove(key)
            jsonDataObject!!.add(key, value)
        }
    }

    /**
     * Covers the same four types as isMessageMedia below.
     */
    fun isNeedUploadMessage(): Boolean {
        return messageType == IMAGE || messageType == SHARE_VIDEO || messageType == FILE || messageType == VOICE_MAIL
    }

    /**
     * Defaults to "not_define". Its names differ from typeToString for RECALL and for types not
     * listed here, so the two results are not interchangeable.
     */
    fun messageTypeString(): String {
        var type = "not_define"
        when (messageType) {
            Message.TEXT -> type = "text"
            Message.SHARE_CONTACT -> type = "shareContact"
            Message.LOCATION -> type = "location"
            Message.IMAGE -> type = "image"
            Message.IMAGE_LINK -> type = "image_link"
            Message.SHARE_VIDEO -> type = "shareVideo"
            Message.VOICE_MAIL -> type = "voicemail"
            Message.FILE -> type = "file"
            Message.NOTIFY -> type = "notify"
            Message.VIDEO_CALL -> type = "videoCall"
            Message.CALL -> type = "call"
            Message.CALL_OUT -> type = "callOut"
            Message.RECALL -> type = "recall"
            Message.DEEPLINK -> type = "deeplink"
            Message.FAKE_CALL -> type = "fake_call"
            Message.STICKER -> type = "voicesticker"
        }
        return type
    }

    /**
     * Builds a new outgoing copy. It gets the current time and direction 0, and packetId,
     * senderNumber, status and reactions state are not copied.
     */
    fun clone(): Message? {
        val message = Message()
        message.conversationKey = this.conversationKey
        message.fileId = this.fileId
        message.time = TimerHelper.getCurrentTime()
        message.messageType = this.messageType
        message.widthImage = this.widthImage
        message.heightImage = this.heightImage
        message.filePath = this.filePath
        message.ratio = this.ratio
        message.directLink = this.directLink
        message.originPath = this.originPath
        message.content = this.content
        message.conversationId = this.conversationId
        message.heightShow = this.heightShow
        message.widthShow = this.widthShow
        message.fileName = this.fileName
        message.duration = this.duration
        message.direction = 0
        message.originPath = this.originPath
        message.fileSize = this.fileSize
        message.isTagAll = this.isTagAll
        message.tagContent = this.tagContent
        message.videoThumb = this.videoThumb
        // Copying through the jsonData string parses a fresh JsonObject. Later JSON edits on the
        // copy therefore do not reach the original.
        message.jsonData = this.jsonData
        return message
    }


    var stickerUrl: String? = null
    /**
     * The first call builds the URL from fileName and duration and caches it. Later calls return
     * the cache without using context, even if those fields change.
     */
    fun getStickerUrl(context: Context): String {
        return stickerUrl ?: UrlConfigHelper.getInstance(context).getUrlWithDomainFileV1("/sticker/"+fileName+"/"+duration+".png").also {
            stickerUrl = it
        }
    }

    fun isMessageMedia(): Boolean {
        return messageType == IMAGE || messageType == SHARE_VIDEO || messageType == FILE || messageType == VOICE_MAIL
    }

    fun addReactionValue(key: Int) {
        updateReactionData()
    }

    fun updateReactionData() {

    }

    /**
     * Calling listReaction first triggers its lazy parse, so existing counts from jsonData are
     * kept. Adding key 3 to [(1,2)] gives [(1,2),(3,1)] and writes reactions {"1":2,"3":1}.
     */
    fun addReactMessage(key: Int, updateMyReaction: Boolean = true) {
        if (updateMyReaction) {
            myReaction = key
        }
        // The increment reads through the getter, so the first sum is computed from the stored
        // reactions before one is added.
        countReaction++
        if (listReaction.isNullOrEmpty()) {
            listReaction = ArrayList()
            listReaction!!.add(ReactionValue(key, 1))
        } else {
            var foundKey = false
            listReaction!!.forEach {
                if (it.key == key) {
                    foundKey = true
                    it.value = it.value + 1
                }
            }
            if (!foundKey) {
                listReaction!!.add(ReactionValue(key, 1))
            }
        }
        updateReactionJO()
    }

    fun removeReaction(key: Int) {
    }

    /**
     * Rebuilds "reactions" from listReaction, replacing the old object. An empty or null list
     * removes the key and returns an empty object.
     */
    fun updateReactionJO(): JsonObject {
        val newReactionJO = JsonObject()
        if (listReaction.isNullOrEmpty()) {
            jsonDataObject?.remove("reactions")
        } else {
            listReaction?.forEach {
                newReactionJO.addProperty("${it.key}", it.value)
            }
            updateKeyValueJson("reactions", newReactionJO)
        }

        return newReactionJO
    }

    /**
     * Sets both private fields, then replaces the timedMessage object in jsonDataObject, creating
     * the outer object if needed. This keeps jsonData in step with the fields.
     */
    open fun setTimedMessage(readTimeSeconds: Int, timedMessExpiredTime: Long) {
        this.readTimeSecondsValue = readTimeSeconds
        this.timedMessExpiredTime = timedMessExpiredTime
        try {
            val jsonData = jsonDataObject ?: JsonObject()
            val timeMessageData = JsonObject()
            timeMessageData.addProperty(
                "readTimeSeconds",
                readTimeSeconds
            )
            timeMessageData.addProperty(
                "expiredTime",
                timedMessExpiredTime
            )
            jsonData.add("timedMessage", timeMessageData)
            this.jsonDataObject = jsonData
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun getReadTimeSeconds(): Int {
        return readTimeSeconds
    }

    open fun setReadTimeSeconds(readTimeSeconds: Int) {
        this.setTimedMessage(readTimeSeconds, -1)
    }

    open fun getTimedMessExpiredTime(): Long {
        return timedMessExpiredTime
    }

    /**
     * Sets the expiry to now plus readTimeSeconds seconds plus 500 ms, so 10 seconds at time T
     * gives T + 10500. The product is computed as an Int, so it holds only up to 2,147,483
     * seconds.
     */
    open fun setTimedMessExpiredTime() {
        this.setTimedMessage(
            readTimeSeconds, System.currentTimeMillis() + (readTimeSeconds * 1_000) + 500
        )
    }

    open fun isCheckTimedMessage(): Boolean {
        return messageType == TEXT || messageType == IMAGE
    }

    /**
     * Returns an empty string when readTimeSeconds is 0 or less. Under the same condition as
     * canStartTimedMessage, it counts down to the expiry. Otherwise it shows the full configured
     * duration.
     */
    open fun getElapsedTime(): String {
        var elapsedTime = ""
        if (this.readTimeSeconds > 0) {
            if (1 == this.direction || 8 == this.status) {
                // A missing expiry starts the countdown here. A sticky NeedUpdateMessageEvent
                // carrying this message is posted after the change.
                if (this.timedMessExpiredTime <= 0) {
                    setTimedMessExpiredTime()
                    EventBus
                        .getDefault()
                        .postSticky(NeedUpdateMessageEvent(this))
                }
                val present = this.timedMessExpiredTime - System.currentTimeMillis()
                // Integer division truncates. 4,900 ms left shows as 4 seconds, and anything under
                // one second shows an empty string.
                val deltaSeconds = (present / 1_000).toInt()
                if (deltaSeconds > 0) {
                    elapsedTime = convertSecondToHHMMSS(deltaSeconds)
                }
            } else {
                elapsedTime = convertSecondToHHMMSS(this.readTimeSeconds)
            }
        }
        return elapsedTime
    }

    /**
     * directLink fills both the media link and the image URL. The reply is stored as JSON or an
     * empty string, and the type is stored via typeToString.
     */
    open fun convertToBackupModel(type: Int): BackupMessageModel {
        val model = BackupMessageModel()
        model.setpId(this.packetId)
        model.setFrom(this.senderNumber)
        model.setTo(this.conversationKey)
        model.setcMode("1")
        model.setBody(this.content)
        val replyOldStr: String = this.replyMessage?.toJson() ?: ""
        model.setReply(replyOldStr)
        model.setT(this.time.toString())
        model.setTag(this.tagContent)
        model.setStatus(this.status.toString())
        model.setReadState(this.readState.toString())
        model.setDirectLinkMedia(this.directLink)
        model.setFilePath(this.filePath)
        model.setImageUrl(this.directLink)
        model.setStp(typeToString(this.messageType))
        model.setFileName(this.fileName)
        model.setDuration(this.duration.toString())
        model.setFileSize(this.fileSize.toString())
        model.setRatio(this.ratio.toString())
        // With type 0, svId is the recipient for direction 0 and the sender otherwise. Any other
        // type uses conversationKey.
        if (type == 0) {
            if (this.direction == 0) {
                model.setSvId(model.getTo())
            } else {
                model.setSvId(model.getFrom())
            }
        } else {
            model.setSvId(this.conversationKey)
        }
        return model
    }

    open fun getJsonString(): String {
        // The private readTimeSecondsValue field is written under the key readTimeSeconds through
        // its SerializedName.
        return GsonProvider.getGsonInstance().toJson(this)
    }

    open fun canStartTimedMessage(): Boolean {
        // Same test that getElapsedTime uses to decide whether to count down: a positive duration
        // with direction 1 or status 8.
        return this.readTimeSeconds > 0 && (1 == this.direction || 8 == this.status)
    }

    open fun setStateEnableE2E(enableE2E: Int) {
        // The E2E flag is kept in fileName as "1" or "0". getStateEnableE2E treats any other
        // fileName as 0.
        this.fileName = if (enableE2E == 1) "1" else "0"
    }

    open fun getStateEnableE2E(): Int {
        return if ("1" == this.fileName) 1 else 0
    }

    open fun isEnableE2E(): Boolean {
        return getStateEnableE2E() == 1
    }

    fun enableShareOtherApp(): Boolean {
        return messageType == TEXT || messageType == IMAGE || messageType == SHARE_CONTACT || messageType == LOCATION || messageType == FILE
    }

    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        // Appends the jsonData string after the default fields. readObject must read it back in
        // the same position.
        out.writeObject(jsonData)
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        // Goes through the jsonData setter, which rebuilds jsonDataObject and restores the
        // timed-message fields.
        jsonData = input.readObject() as String?
    }
}
