/*
 * Builds, without sending, an outgoing text message: raw text comes from the styled input, and the
 * emoji count, tag text and reply target are stored on it.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.text.Spanned
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.util.EmotionUtil
import com.jalrolix.mochasdknew.util.TagHelper

internal fun ChatViewModel.buildSendTextMessage(
    conversation: Conversation,
    spanable: Spanned,
    countEmoji: Int,
    listTagPerson: ArrayList<TagMember>,
    messageWasReply: Message?,
): Message {
    val message = messageHandler.buildSendCommonMessage(conversation, 1)
    val text = EmotionUtil.getRawTextFromSpan(spanable).trim().toString()
    message.content = text
    // The emoji count is kept in the fileSize field.
    message.fileSize = countEmoji.toLong()
    message.tagContent = TagHelper.getInstance().getTextTag(listTagPerson)
    // The caller's tag list is emptied after its text is taken.
    listTagPerson.clear()
    message.setReplyMessage(messageWasReply)
    return message
}
