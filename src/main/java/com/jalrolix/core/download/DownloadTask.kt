package com.jalrolix.core.download

/**
 * One download as DownloadHandler runs it: run() transfers on the calling thread, cancel() asks
 * a running transfer to stop.
 */
interface DownloadTask {
    fun run()

    fun cancel()
}
