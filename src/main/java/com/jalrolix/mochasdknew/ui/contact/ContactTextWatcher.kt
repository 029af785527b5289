package com.jalrolix.mochasdknew.ui.contact

import android.text.Editable
import android.text.TextWatcher

import kotlinx.coroutines.channels.Channel

class ContactTextWatcher(val channel: Channel<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // trySend never suspends, so text the channel cannot take at once is dropped; null becomes
        // "".
        channel.trySend(s?.toString() ?: "")
    }
}
