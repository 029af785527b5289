/*
 * Download callbacks with empty defaults, so an implementer overrides only the events it needs.
 */
package com.jalrolix.core.download

import com.jalrolix.core.model.DownloadRequest

interface DownloadListener {
    fun progressDownloaded(request: DownloadRequest, progress: Int) {}

    fun downloadCompleted(request: DownloadRequest) {}

    fun downloadFailure(request: DownloadRequest, exception: Exception? = null) {}
}
