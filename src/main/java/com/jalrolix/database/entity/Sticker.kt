/*
 * Room row for one sticker, tied to its collection by a foreign key: deleting a collection deletes
 * its stickers, and collectionId is indexed for that lookup.
 */
package com.jalrolix.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sticker_table",
    foreignKeys = [
        androidx.room.ForeignKey(
        entity = StickerCollection::class,
        parentColumns = ["collectionId"],
        childColumns = ["collectionId"],
        onDelete = androidx.room.ForeignKey.CASCADE
    )],indices = [androidx.room.Index(value = ["collectionId"])])
/**
 * Leaving id at 0 makes Room assign it on insert.
 */
data class Sticker(var itemId:Int,
                   var collectionId:Long,
                   @PrimaryKey(autoGenerate = true)
                   var id:Long = 0){
    var type:Int = 0
    var urlImage:String? = null
    var imagePath:String? = null
    var urlVoice:String? = null
    var voicePath:String? = null
    var recentIndex = 0L
}
