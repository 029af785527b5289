/*
 * Binds a chat message to the text view, choosing between tag-aware rendering and the parent
 * class's plain link and emoticon path. Tagged messages reuse a cached spanned result when one
 * exists. Otherwise escaped text is shown at once and a TagEmoticonHelper is run against the
 * Message.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.util.AttributeSet

import com.jalrolix.core.contact.TextHelper
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.util.TagEmoticonHelper
import com.jalrolix.mochasdknew.util.TagEmoticonManager

class EmoTagTextViewListChat : EmoTextViewListChat {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setEmoticonWithTag(
        context: Context, message: String?, messageId: Long, item: Any?,
        listTag: ArrayList<TagMember>?, onClickTag: TagMember.OnClickTag?,
        clickFunction: SmartTextClickListener?, holderClass: Class<*>
    ) {
        // A null item leaves the text, the listener and the id untouched.
        if (item == null) {
            return
        }
        mClickListener = clickFunction
        if (listTag != null && listTag.isNotEmpty()) {
            val spanned = TagEmoticonManager.getInstance(context).getSpannedFromEmoticonCache(
                    message
                )
            if (spanned == null) {
                // Plain escaped text is set before the helper runs, and the item must be a Message
                // because it is cast there.
                setText(message)
                textId = messageId
                TagEmoticonHelper(
                    context,
                    this,
                    TagEmoticonManager.getInstance(context).imageGetter,
                    listTag,
                    onClickTag,
                    clickFunction,
                    holderClass
                ).executeGetTagText((item as Message))
            } else {
                movementMethod = SmartLinkMovementMethod.instance
                setTextSpanned(spanned, clickFunction)
            }
        } else {
            setContent(message, clickFunction)
            textId = messageId
        }
    }

    fun setText(text: String?) {
        // A null text leaves the current text unchanged, while a null result from escapeXml clears
        // it. The escaped form goes through fromHtml before it is displayed and truncated.
        text?.let {
            TextHelper.getInstant().escapeXml(it)?.let { escapedText ->
                val messageHtml = TextHelper.fromHtml(escapedText)
                super.setText(messageHtml)
                resetEllipsize(this, messageHtml)
            } ?: run {
                super.setText("")
            }
        }
    }
}
