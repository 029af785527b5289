/*
 * Passes long-press menu actions from MenuMessageDialog to ChatFragment: reactions go to
 * chatViewModel, and other menu choices go to the fragment's handleMenuSelect.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.dialog.MenuMessageDialog
import com.jalrolix.mochasdknew.util.ToastUtils

internal class ChatFragmentClickLongMenuListener(private val fragment: ChatFragment) :
    MenuMessageDialog.MenuMessageListener {

    override fun clickReaction(type: Int) {
        // A reaction needs a live XMPP connection; without one, a toast is shown and nothing is
        // sent.
        if (!XMPPManager.getInstance(fragment.requireContext()).isConnected()) {
            ToastUtils.showToast(fragment.requireContext(), R.string.ms_no_internet_connection)
            return
        }
        // If no message is stored as long-clicked, nothing happens.
        fragment.mainViewModel.longClickMessage?.let {
            fragment.chatViewModel.reactMessasge(it, type)
        }
    }

    override fun onClickMenu(menuId: Int) {
        fragment.handleMenuSelect(menuId)
    }

}
