package com.jalrolix.core.utils

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.vincent.videocompressor.VideoCompress
import com.vincent.videocompressor.VideoCompressInformation

/**
 * One video message being compressed before upload. isStop ends the periodic progress
 * notification of CompressVideoManager.
 */
class CompressVideoHolder(
    override val videoCompressInformation: VideoCompressInformation,
    val message: Message,
    val conversation: Conversation
) : VideoCompress.CompressTask {
    @Volatile
    var isStop: Boolean = false
}
