// Stand-in for com.vincent.videocompressor (VideoCompressor library, not served by any registry).
// No transcoder here: compressVideo copies the source to desPath, reporting progress and
// honouring cancel, so the SDK's compress-then-upload flow runs unchanged.
package com.vincent.videocompressor

import java.io.File

object VideoCompress {
    /** What the SDK hands to compressVideo: the job's VideoCompressInformation. */
    interface CompressTask {
        val videoCompressInformation: VideoCompressInformation
    }

    interface CompressListener<T : CompressTask> {
        fun onStart(compressVideoHolder: T)
        fun onSuccess(compressVideoHolder: T)
        fun onFail(compressVideoHolder: T)
        fun onProgress(compressVideoHolder: T, percent: Float)
    }

    /**
     * Runs on the calling thread. True when desPath holds the whole output, false when the job
     * was cancelled. An I/O failure is thrown to the caller.
     */
    fun <T : CompressTask> compressVideo(task: T, listener: CompressListener<T>): Boolean {
        val information = task.videoCompressInformation
        val source = File(information.sourcePath)
        val total = source.length().coerceAtLeast(1)
        var copied = 0L
        source.inputStream().use { input ->
            File(information.desPath).outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (information.isCancel) return false
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    copied += read
                    listener.onProgress(task, copied * 100f / total)
                }
            }
        }
        return !information.isCancel
    }
}
