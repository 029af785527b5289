/*
 * Shows an error toast with the generic error string, using the view model's app as context.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

fun showQrInviteError(viewModel: ChatViewModel) {
    ToastUtils.showToastError(viewModel.app, R.string.ms_error_occur)

}
