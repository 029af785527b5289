/*
 * Passes each text change in the chat input to the controller's processWhenTextChange with
 * unchanged arguments; the other two hooks are empty.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.text.Editable
import android.text.TextWatcher

class ChatTextWatcherProcessing(private val controller : ChatFragmentViewController): TextWatcher {
    override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
        controller.processWhenTextChange(cs,start,before,count)
    }

    override fun afterTextChanged(s: Editable?) {

    }

}
