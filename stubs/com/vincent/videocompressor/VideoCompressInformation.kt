// Stand-in for com.vincent.videocompressor (VideoCompressor library, not served by any registry):
// what one video compression needs to know. Only the members the SDK uses.
package com.vincent.videocompressor

/**
 * sourcePath is the video to send, desPath the compressed copy (set when compression starts).
 * isNeedCompress says whether the source is over the target the SDK picked; isCancel stops a
 * running compression.
 */
class VideoCompressInformation(val sourcePath: String, val isNeedCompress: Boolean) {
    var desPath: String = ""

    @Volatile
    var isCancel: Boolean = false
}
