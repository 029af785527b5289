package com.jalrolix.database.entity

/**
 * Describes a file to upload by path and name; only these two take part in the generated equals,
 * hashCode and copy.
 */
data class UploadFileMessage(val filePath: String, val fileName: String) {
    var id: Long = 0
    var content: String? = null
    var fileId: String? = null
    var timeUpload: Long = 0
    var directLink: String? = null
    var ratio = 0f
    var height = 0
    var width = 0
    var newPath: String? = null
    var thumb: String? = null
}
