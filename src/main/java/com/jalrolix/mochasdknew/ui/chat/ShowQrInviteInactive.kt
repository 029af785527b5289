/*
 * Shows a plain toast saying the QR invite link is inactive, using the view model's app as
 * context.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

fun showQrInviteInactive(viewModel: ChatViewModel) {
    ToastUtils.showToast(viewModel.app, R.string.ms_msg_link_invite_qr_inactive)
}
