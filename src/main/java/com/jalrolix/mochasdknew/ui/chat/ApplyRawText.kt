/*
 * Converts the given text through EmotionUtil on a background dispatcher, writes the result into
 * the chat input box and puts the cursor at its end.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.text.SpannableStringBuilder
import com.jalrolix.mochasdknew.util.EmotionUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatFragment.applyRawText(t: String) {
        viewChatContainer.edtInputMessage.setText(withContext(Dispatchers.Default) {
            EmotionUtil.getRawTextFromSpan(SpannableStringBuilder(t))
        })
        // This runs after setText, so the length is that of the converted text.
        viewChatContainer.edtInputMessage.setSelection(viewChatContainer.edtInputMessage.text!!.length)
    }
