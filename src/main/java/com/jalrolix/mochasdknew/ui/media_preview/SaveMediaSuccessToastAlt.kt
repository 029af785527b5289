/*
 * Shows the same download-success toast, passing the application context and the string resolved
 * by the activity.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

suspend fun showSaveMediaSuccessToastAlt(activity: ImagePreviewActivity) {
    ToastUtils.showToastSuccess(
        activity.applicationContext,
        activity.getString(R.string.ms_download_file_success)
    )
}
