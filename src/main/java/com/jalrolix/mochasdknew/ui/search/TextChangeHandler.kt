package com.jalrolix.mochasdknew.ui.search

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Debounces the search box of SearchFragment: each edit replaces the pending WHAT_TEXT_CHANGE
 * message, and when one is delivered the current text is searched.
 */
class TextChangeHandler(private val fragment: SearchFragment, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what != SearchFragment.WHAT_TEXT_CHANGE) return
        // A newer edit queued after this message wins.
        if (hasMessages(SearchFragment.WHAT_TEXT_CHANGE)) return
        val text = fragment.editSearch.text?.toString()?.trim() ?: ""
        if (text.isNotEmpty()) {
            fragment.searchViewModel.search(text)
        }
    }
}
