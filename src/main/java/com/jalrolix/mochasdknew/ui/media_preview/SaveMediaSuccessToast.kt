/*
 * Shows a success toast for a finished media download, using the application context and the
 * activity's strings.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

suspend fun showSaveMediaSuccessToast(activity: ImagePreviewActivity) {
    ToastUtils.showToastSuccess(
        activity.applicationContext,
        activity.getString(R.string.ms_download_file_success)
    )
}
