package com.jalrolix.mochasdknew.ui.chat.adapter

import android.view.View
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder

/**
 * What the message rows of the chat list report to their controller (ChatAdapterViewController):
 * taps, long presses, downloads, retries and layout changes of a row.
 */
interface MessageAdapterListener {
    /** A row grew by position pixels (a text expanded), so the list may scroll to keep it shown. */
    fun lastItemExpand(position: Int)

    /** action 0 opens the sticker collection's preview, 3 the sticker store. */
    fun stickerCollectionAction(collectionId: Long, action: Int)

    /** The quick-react icon of a row. */
    fun clickQuickReact(message: Message) {}

    fun openReactionDetail(mess: Message)

    fun clickMessageText(message: Message, position: Int, baseMessageViewHolder: BaseMessageViewHolder)

    fun clickContent(message: Message, position: Int, baseMessageViewHolder: BaseViewHolder<DataMessageAdapter<Any>>)

    fun onLayoutChange(oldBottom: Int)

    fun clickImageMessage(message: Message, position: Int, viewShared: View)

    fun clickImagesMessage(message: Message, position: Int)

    fun clickMoreImageMessage(message: Message)

    fun clickLink()

    fun clickMapMessage(message: Message)

    fun longClickMessage(currentLongClick: Int, message: Message, view: View)

    fun clickContact(contact: PhoneNumber)

    /** clickCode 0 opens a chat with the contact card's number; other codes call it. */
    fun clickActionContact(message: Message, clickCode: Int)

    fun clickMessageFile(message: Message, position: Int)

    fun clickCallAgain(message: Message)

    fun clickOpenVideo(message: Message, position: Int, view: View)

    fun gotoMessageWasReply(packIdReply: String)

    fun requestDownload(message: Message)

    fun clickRetry(message: Message, position: Int)

    fun hideKeyboard()

    fun clickDeeplink(deeplink: String?)
}
