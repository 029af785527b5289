/*
 * Describes a sticker collection both as a Room row and as a Gson object whose SerializedName keys
 * match the server payload. Local flags (lastLocalUpdate, lastSticky, isNew, stateEnable) live as
 * keys inside the dataJson text. Each caches its value in a backing field, reads it from
 * jsonObject while the field holds -1, and on set writes the key into jsonObject and reserializes
 * it into dataJson. Equality uses collectionId alone.
 */
package com.jalrolix.database.entity

import android.content.Context
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.util.TimerHelper

@Entity(tableName = "collection_table")
class StickerCollection {

    companion object{
        const val HISTORY_COLLECTION_ID = -2L
        const val FAVORITE_COLLECTION_ID = "-2"
        const val COLLECTION_STATE_DISABLE = -1
        const val COLLECTION_STATE_ENABLE = 0
        const val COLLECTION_STATE_DELETE = -2
    }

    @PrimaryKey
    @SerializedName("collectionId")
    var collectionId: Long = 0
    @SerializedName("collectionName")
    var name: String? = null
    @SerializedName("numberSticker")
    var numberSticker: Int = 0
    var downloaded = 0L
    @SerializedName("tick")
    var sticky: Int = 0
    @SerializedName("order")
    var order: Int = 0
    @SerializedName("general")
    var defaultCollection: Int = 0
    var id: Long = 0
    @SerializedName("modifyItem")
    var lastUpdate: Long = 0
    @SerializedName("modifyDate")
    var lastInfoUpdate: Long = 0
    @SerializedName("collectionAvatar")
    var iconPath: String? = null
    @SerializedName("collectionPreview")
    var previewPath: String? = null
    var progressDownload: Int = 0
    @SerializedName("prefix")
    var prefix: String? = null
    /**
     * A non-null text is parsed into jsonObject; malformed text or a non-object value makes Gson
     * throw. Null leaves jsonObject as it was.
     */
    var dataJson: String? = null
        set(value) {
            field = value
            if(value!=null){
                jsonObject = GsonProvider.getParserGson().parse(dataJson)?.asJsonObject
            }
        }
    @SerializedName("type")
    var type:Int = 0
    /**
     * Parsed form of dataJson that the flag setters edit; it is replaced by a fresh parse each
     * time dataJson is set.
     */
    var jsonObject: JsonObject? = null
    // Cached from the JSON data; the setter writes both
    var lastLocalUpdate:Long = -1L
    get() {
        // -1 means not yet read, so the first get loads the key; a missing key or no JSON gives 0.
        if (field==-1L){
            field = jsonObject?.get("lastLocalUpdate")?.asLong?: 0
        }
        return field
    }
    set(value) {
        field = value
        var jsonDatas: JsonObject = jsonObject?: JsonObject()
        jsonObject = jsonDatas
        jsonDatas.addProperty("lastLocalUpdate", value)
        updateJsonData()
    }
    /**
     * Read as lastLocalUpdate is: -1 means not yet read, a missing key reads as 0. The setter
     * writes both the cached value and the JSON.
     */
    var lastSticky:Long = -1L
    get() {
        if (field==-1L){
            field = jsonObject?.get("lastSticky")?.asLong?: 0
        }
        return field
    }
    set(value) {
        var jsonDatas: JsonObject = jsonObject?: JsonObject()
        jsonObject = jsonDatas
        field = value
        jsonDatas.addProperty("lastSticky", value)
        updateJsonData()
    }

    var isNew:Int = -1
    get(){
        // A missing key reads as 0; isNewCollection is true only for a stored 1.
        if(field==-1){
            field = jsonObject?.get("isNew")?.asInt?:0
        }
        return field
    }
    set(v){
        val json = jsonObject?:JsonObject().also { jsonObject = it }
        field = v
        json.addProperty("isNew", v)
        updateJsonData()
    }

    val isNewCollection: Boolean
        get() = isNew == 1


    var stateEnable : Int = -1
    get() {
        if(field==-1){
            // Unlike the other flags, a missing key reads as 1.
            field = jsonObject?.get("stateEnable")?.asInt?:1
        }
        return field
    }
    set(value) {
        var jsonDatas: JsonObject = jsonObject?: JsonObject()
        jsonObject = jsonDatas
        field = value
        jsonDatas.addProperty("stateEnable", value)
        updateJsonData()
    }


    /**
     * Filled in memory only; Room does not store it.
     */
    @Ignore
    var stickers: MutableList<Sticker>? = null

    override fun equals(other: Any?): Boolean {
        if(other==null){
            return false
        }
        if(other !is StickerCollection){
            return false
        }
        // Only the id counts, matching hashCode; isContentSame compares the other fields.
        return collectionId == other.collectionId
    }

    override fun hashCode(): Int {
        return collectionId.hashCode()
    }

    /**
     * Compares the fields updateContent copies except defaultCollection and downloaded, so copies
     * differing only in those two report as the same.
     */
    fun isContentSame(other: StickerCollection):Boolean{
        return collectionId == other.collectionId &&
            name == other.name &&
            numberSticker == other.numberSticker &&
            sticky == other.sticky &&
            order == other.order &&
            previewPath == other.previewPath &&
            prefix == other.prefix &&
            lastInfoUpdate == other.lastInfoUpdate &&
            lastUpdate == other.lastUpdate
    }

    fun updateContent(other: StickerCollection){
        collectionId = other.collectionId
        name = other.name
        numberSticker = other.numberSticker
        // Stamps the current time only when sticky goes from 0 to 1; an unchanged 1 keeps the
        // earlier stamp.
        if(sticky==0 && other.sticky==1) lastSticky = TimerHelper.getCurrentTime()
        sticky = other.sticky
        order = other.order
        // lastLocalUpdate keeps the version this copy had, so a newer lastUpdate tells an update.
        val lastLocalUpdateTemp = lastUpdate
        lastUpdate = other.lastUpdate
        lastInfoUpdate = other.lastInfoUpdate
        previewPath = other.previewPath
        prefix = other.prefix
        // Example: stored lastUpdate 5, server sends 7, so lastLocalUpdate becomes 5 and
        // lastUpdate 7, and isUpdateCollection reports true unless stateEnable is -1.
        lastLocalUpdate = lastLocalUpdateTemp
        defaultCollection = other.defaultCollection
        downloaded = other.downloaded
    }

    fun updateLocalValue(other: StickerCollection){
        downloaded = other.downloaded
        dataJson = other.dataJson
        jsonObject = other.jsonObject
        // Re-assigning re-parses the text, so this object ends with its own jsonObject rather than
        // other's; only when other.dataJson is null does the shared reference from the line above
        // remain.
        dataJson = other.dataJson
    }

    val isUpdateCollection: Boolean get() {
        // A stateEnable of -1, the disabled state, never counts as needing an update.
        if(stateEnable==-1){
            return false
        }
        return lastLocalUpdate < lastUpdate
    }

    /**
     * Any positive value counts as downloaded; 0 and negatives do not.
     */
    val isDownloaded get() = downloaded > 0

    fun getFullUrlIcon(context: Context): String? {
        return UrlConfigHelper.getInstance(context).getUrlWithDomainFileV1(iconPath)
    }

    fun getPreviewUrl(context: Context): String? {
        return UrlConfigHelper.getInstance(context).getUrlWithDomainFileV1(previewPath)
    }

    /**
     * Linear scan returning the first sticker with this itemId, or null when the list is not
     * loaded or none matches.
     */
    fun getSticker(itemId: Int): Sticker? {
        if(stickers==null)return null
        for (sticker in stickers!!) {
            if (sticker.itemId == itemId) return sticker
        }
        return null
    }

    private fun updateJsonData() {
        dataJson = jsonObject?.toString()
    }

}
