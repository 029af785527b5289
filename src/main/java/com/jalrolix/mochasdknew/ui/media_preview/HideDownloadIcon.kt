/*
 * Hides the preview's download icon; GONE also frees its layout space.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import android.view.View

suspend fun hideDownloadIcon(activity: ImagePreviewActivity) {
    activity.icDownload.visibility = View.GONE
}
