/*
 * Copies one request's URL to its file path on the calling thread, reading the connection's input
 * stream in 4096-byte chunks until end of stream or cancellation. When the request asks for
 * progress, an RxJava ticker reads the byte counter once a second and reports a percentage. Errors
 * set isFailure and go to the listener. The finally block closes both streams, stops the ticker
 * and decides whether completion is reported.
 */
package com.jalrolix.core.download

import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.DownloadRequest
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import timber.log.Timber

class DownloadTaskImp(
        private val downloadRequest: DownloadRequest) : DownloadTask {

    var listener: DownloadListener? = null
    var isFailure = false

    /**
     * Volatile because cancel runs on another thread while run polls this flag, which it checks
     * once per chunk.
     */
    @Volatile
    private var isCancel = false
    private var progress = 0
    private var fileLength: Long = 0
    /**
     * Written by the copy loop and read by the ticker, which derives the percentage from it and
     * fileLength.
     */
    private var totalWritten: Long = 0
    /**
     * Bytes counted at the last progress report, so ticks with no new data can be skipped.
     */
    private var oldTotalWritten: Long = 0

    private var disposable: Disposable? = null
    override fun run() {
        Timber.d("start download with url = ${downloadRequest.url}")
        var httpConnection: HttpConnection? = null
        var fos: FileOutputStream? = null
        try {
            // The ticker starts before the connection opens, but it reports nothing until the
            // first bytes arrive.
            if (downloadRequest.needEmitProgress) {
                createIntervalSendProgress()
            }
            httpConnection = HttpConnection(downloadRequest)
            File(downloadRequest.path)
            fileLength = httpConnection.fileLength
            fos = FileOutputStream(downloadRequest.path)
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            while (!isCancel) {
                bytesRead = httpConnection.inputStream()!!.read(buffer)
                if (bytesRead == -1) break
                fos.write(buffer, 0, bytesRead)
                totalWritten += bytesRead.toLong()
            }
        } catch (e: Exception) {
            Timber.e(e)
            isFailure = true
            if (httpConnection != null) {
                httpConnection.errorStream()
            }
            // The finally block still runs after this, but isFailure keeps it from reporting
            // completion.
            listener?.downloadFailure(downloadRequest, e)
        } finally {
            if (fos != null) {
                fos.flush()
                fos.close()
            }
            if (httpConnection != null) {
                val inputStream: InputStream? = httpConnection.inputStream()
                inputStream?.close()
            }
            clearDisposal()
            // Completion is judged by bytes written against the reported length; a cancelled
            // partial file stays below it, and a failed transfer never completes.
            if (!isFailure && totalWritten >= fileLength) {
                Timber.d("download completed")
                // Sends 100 unless the ticker already reported it.
                if (progress < 100) {
                    progress = 100
                    listener?.progressDownloaded(downloadRequest, progress)
                }
                UploadFileListenerManager.emitDownloadCompleted(downloadRequest)
                listener?.downloadCompleted(downloadRequest)
            }
        }
    }

    override fun cancel() {
        isCancel = true
        // Disposing here stops progress reports at once instead of waiting for run's finally
        // block.
        clearDisposal()
    }

    private fun clearDisposal() {
        if (disposable != null) disposable?.dispose()
        disposable = null
    }

    // filter if totalWritten > oldTotalWritten

    private fun createIntervalSendProgress() {
        // interval emits immediately and then every second on RxJava's computation scheduler. The
        // filter drops ticks where no new bytes arrived, so a stalled transfer sends no repeated
        // progress.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .filter {
                    totalWritten > oldTotalWritten
                }
                .subscribe {
                    oldTotalWritten = totalWritten
                    // Example: 2500 of 10000 bytes gives 100*2500/10000 = 25. The multiplication
                    // comes first, so the integer division does not truncate to 0.
                    progress = if (totalWritten < fileLength) (100 * totalWritten / fileLength).toInt() else 100
                    listener?.progressDownloaded(downloadRequest, progress)
                }
    }

    companion object {
        const val WHAT_PROGRESS = 0x7CB
        private const val BUFFER_SIZE = 4096
    }
}
