package com.jalrolix.core.model

/**
 * A message backup stored on the server: path under the file domain, creation time in millis and
 * size in bytes.
 */
class FileBackupModel {
    var path: String? = null
    var createdDate: Long = 0
    var capacity: Long = 0
}
