/*
 * Wraps a recorded audio file as media and sends it through the view model.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileMedia
import kotlin.math.ceil
import kotlin.math.roundToLong

internal suspend fun sendAudioRecord(filePath: String, model: ChatViewModel, durationRecord: Long) {
    val index = filePath.lastIndexOf("/")
    val fileName = filePath.substring(index + 1)
    // media type of the recorded audio
    val file = FileMedia(filePath, fileName, 6)
    // Milliseconds become whole seconds, rounded up: for example, 2300 ms gives 3.
    file.duration = ceil(durationRecord.toFloat() / 1000).roundToLong()
    model.sendFile(file)
}
