/*
 * Runs a contact search on the given looper, using the text in the fragment's search box and
 * calling contactViewModel.search after showing loading.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.jalrolix.mochasdknew.common.MochaSDKManager

class ContactSearchHandler(private val fragment: ContactFragment, looper: Looper):Handler(looper){
    override fun handleMessage(it: Message) {
        super.handleMessage(it)
        // If another message with what 455 is still queued, this one is skipped, so only the
        // latest queued request triggers a search.
        if (hasMessages(455)) return
        // The list is cleared first; without isUseContact a blank query then shows the empty view
        // instead of searching, while with it even a blank query is searched.
        fragment.contactAdapter.submitList(null)
        //kiem tra xem co phai searchz contract mocha
        if (!MochaSDKManager.getInstance().isUseContact) {
            // search noi download
            if (fragment.edtSearch.text.toString().trim().length > 0) {
                fragment.showLoading()
                fragment.contactViewModel.search(fragment.edtSearch.text.toString().trim())
            } else {
                if (fragment.edtSearch.text.toString().trim().isEmpty()) {
                   fragment. showViewEmpty()
                }
            }
            // search mocha
        } else {
            fragment.showLoading()
            // load search local
            fragment.contactViewModel.search(fragment.edtSearch.text.toString().trim())
        }
    }
}
