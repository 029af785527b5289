package com.jalrolix.core.model

import com.jalrolix.core.utils.CoreUtils
import java.io.Serializable

/**
 * A local media file picked or recorded for sending. type follows the send path: 1 image,
 * 5 file, 6 voice, other values from the media store query (3 a video).
 */
class FileMedia(var path: String, var name: String, var type: Int) : Serializable {
    var width = 0
    var height = 0
    var orientation = 0
    var size: Long = 0
    /** Media length in milliseconds. */
    var duration: Long = 0
    var mimeType: String? = null
    /** A content Uri (Android 11+) that has to be copied before upload. */
    var needCopy = false
    var isTakeImage = false

    // selection state in the pickers
    var isSelect = false
    var indexSelect = -1
    var isLoadFailure = false

    val isVideo get() = type == 3

    /** The duration as the pickers show it, e.g. 01:05. */
    val timeDuration: String get() = CoreUtils.getTimeString(duration)
}
