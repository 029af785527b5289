/*
 * Streams a file as an OkHttp request body and reports whole-number percent progress to an
 * optional callback. The constructor reports 0 immediately. writeTo copies the file in 2048-byte
 * chunks until end of file or until isCanceled is set, counting bytes in byteWritten. A one-second
 * RxJava interval, started at the beginning of writeTo, reads that counter and invokes the
 * callback only when the percentage has changed. The finally block stops the ticker and reports
 * 100 only when every byte was written.
 */
package com.jalrolix.core.api

import com.jalrolix.log.Logger

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

import timber.log.Timber

class ProgressRequestBody(
        private val progressCallback: ((progress: Int) -> Unit)?,
        private val file: File) : RequestBody() {

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 2048
    }

    private var byteWritten = 0L

    var isCanceled: Boolean = false

    private var progress = 0

    private var disposal: Disposable? = null

    init {
        progressCallback?.invoke(progress)
    }

    private fun startTicker() {
        // Reports the upload progress once a second, only when it has changed
        disposal = Observable.interval(1, TimeUnit.SECONDS)
                .filter { contentLength().toInt() != 0 }
                .filter {
                    // Truncates toward zero, e.g. 1000 of 3000 bytes gives 33.
                    val currentProgress = (byteWritten * 100.0f / contentLength()).toInt()
                    if (progress != currentProgress) {
                        progress = currentProgress
                        true
                    } else {
                        false
                    }
                }
                .subscribe {
                    progressCallback?.invoke(progress)
                }
    }

    override fun contentLength(): Long = file.length()

    override fun contentType(): MediaType? = "*/*".toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val fis = FileInputStream(file)
        try {
            startTicker()
            // Checked before each chunk, so a cancel takes effect after the current chunk and the
            // body ends short.
            while (!isCanceled) {
                val read = fis.read(buffer)
                if (read == -1) {
                    break
                }
                sink.write(buffer, 0, read)
                byteWritten += read

                Logger.e("byteWritten = $byteWritten")
                Logger.e("ContentLength = ${contentLength()}")
            }
        } catch (e: Exception) {
            // Read and write failures are logged and rethrown.
            Timber.e(e)
            throw e
        } finally {
            fis.close()
            // Stops the ticker on success, failure and cancel alike.
            disposal?.dispose()
            disposal = null
            // A canceled or failed upload leaves byteWritten below the file length, so completion
            // is not reported.
            if (byteWritten >= contentLength()) {
                progressCallback?.invoke(100)
            }
        }
    }
}
