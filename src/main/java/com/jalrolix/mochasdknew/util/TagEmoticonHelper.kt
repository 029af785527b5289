/*
 * Builds a styled, clickable Spanned from a chat message's text and shows it in a chat text view.
 * Tagged member names become links and emoticon text goes through EmotionUtil. executeGetTagText
 * starts on the main dispatcher and awaits getTagText, which runs on the AppExecutors dispatcher.
 * getTagText first checks TagEmoticonManager's cache. On a miss it builds HTML with parseTag,
 * parses it, swaps each URLSpan for a ClickableSpan through makeLinkClickable, and caches the
 * result. The shared textId field links the two steps: getTagText writes it and the main-thread
 * step compares it with the view's id.
 */
package com.jalrolix.mochasdknew.util

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.contact.TextHelper
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextViewHolder
import com.jalrolix.mochasdknew.widget.EmoTagTextViewListChat
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

import java.lang.ref.WeakReference
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * tagMocha lists the members tagged in the message; when it is null or empty, no link markup or
 * click handling is built. classHolder only decides whether tag links are underlined.
 */
class TagEmoticonHelper(
    val context: Context,
    val textView: EmoTagTextViewListChat,
    private val imageGetter: Html.ImageGetter,
    private val tagMocha: ArrayList<TagMember>?,
    val onClickTagListener: TagMember.OnClickTag?,
    val clickListener: SmartTextClickListener?,
    private val classHolder: Class<*>
) {
    /**
     * Compared with each tag's msisdn in parseTag to spot a tag of the current user.
     */
    private val myPhone = MochaSDKManager.getInstance().myNumber
    private var textBold: String? = null
    /**
     * Id of the message last passed to getTagText. It is compared with the view's textId so a
     * result for an earlier message is not shown on a view now bound to another one.
     */
    private var textId: Long? = null
    private val textViewRef: WeakReference<TextView> = WeakReference(textView)

    fun executeGetTagText(message: Message?) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            val deferred = async { getTagText(message) }
            // A null result (null message or empty content) leaves the view untouched.
            deferred.await()?.let { it ->
                val view = textViewRef.get() as EmoTagTextViewListChat
                // Only apply the result if the view still shows the same message
                if (this@TagEmoticonHelper.textId == view.textId) {
                    view.setMovementMethod(EmoTextViewListChat.SmartLinkMovementMethod.instance)
                    // The deferred has already completed, so this second await returns the same
                    // Spanned at once.
                    view.setTextSpanned(deferred.await(), clickListener)
                }
            }
        }
    }

    private suspend fun getTagText(message: Message?): Spanned? {
        return withContext(AppExecutors.getInstance().dispatcher) {
            if (message == null) return@withContext null
            val content = message.content
            var key = content
            // Set before the empty-content check, so even a message with no text updates the id
            // used by the staleness test.
            textId = message.id
            if (TextUtils.isEmpty(key) || key == null) return@withContext null
            // With bold text, the cache key is the bold text cut to 35 characters, a space, then
            // the content, so the same content with and without a prefix is cached separately.
            if (!TextUtils.isEmpty(textBold)) {
                key =
                    (TextHelper.getSubLongText(textBold, 35) + " ") + key
            }
            var spanned: Spanned?
            if (!TextUtils.isEmpty(textBold)) {
                spanned =
                    TagEmoticonManager.getInstance(context).getSpannedFromEmoticonCache(key)
            } else {
                spanned = TagEmoticonManager.getInstance(context)
                    .getSpannedFromEmoticonCache(content)
            }
            // A cache hit skips all HTML building and span work.
            if (spanned != null) return@withContext spanned

            var htmlText = TextHelper.getInstant().escapeXml(content)
            if (tagMocha != null && tagMocha.isNotEmpty()) {
                // parseTag escapes the raw content itself, so it is given content rather than the
                // already escaped htmlText.
                htmlText = parseTag(content!!)
            }
            htmlText = EmotionUtil.emoTextToTag(htmlText)

            if (!TextUtils.isEmpty(textBold)) {
                htmlText =
                    TextHelper.textBoldWithHTMLWithMaxLength(textBold, 35) + " " + htmlText
            }

            // imageGetter supplies drawables for any image tags in the HTML.
            spanned = TextHelper.fromHtml(htmlText, imageGetter, null)
            if (tagMocha != null && tagMocha.isNotEmpty()) {
                // The Spannable copy lets the URL spans be replaced without changing the parsed
                // result.
                val factory = Spannable.Factory()
                val out: Spannable = factory.newSpannable(spanned)
                val sps = out.getSpans(0, spanned!!.length, URLSpan::class.java)
                for (span in sps) {
                    makeLinkClickable(out, span)
                }
                // Stored under the same key rule used for the lookup above, so the next call for
                // this message hits the cache.
                if (!TextUtils.isEmpty(textBold)) {
                    TagEmoticonManager.getInstance(context).addSpannedToEmoticonCache(key, out)
                } else {
                    TagEmoticonManager.getInstance(context)
                        .addSpannedToEmoticonCache(content, out)
                }
                spanned = out
                return@withContext spanned
            } else {
                if (!TextUtils.isEmpty(textBold)) {
                    TagEmoticonManager.getInstance(context)
                        .addSpannedToEmoticonCache(key, spanned)
                } else {
                    TagEmoticonManager.getInstance(context)
                        .addSpannedToEmoticonCache(content, spanned)
                }
            }
            spanned
        }
    }

    /**
     * Copies the URLSpan's start, end and flags onto a ClickableSpan, then drops the URLSpan. A
     * tap then reports to onClickTagListener instead of opening a URL.
     */
    private fun makeLinkClickable(strBuilder: Spannable?, span: URLSpan) {
        val start = strBuilder?.getSpanStart(span)
        val end = strBuilder?.getSpanEnd(span)
        val flags = strBuilder?.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // parseTag puts the member's msisdn in the href, so the url is the tagged number.
                val number = span.url
                // A link whose url equals the ms_tag_all string does nothing when tapped.
                if (number?.equals(context.resources.getString(R.string.ms_tag_all))!!) return
                var nameTag: String? = null
                strBuilder?.apply {
                    // The visible link text, such as the contact name, is sent as the tag name.
                    nameTag = toString().substring(start!!, end!!)
                }
                onClickTagListener?.onClickUser(number, nameTag)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.linkColor = ContextCompat.getColor(context, R.color.ms_primary)
                ds.color = ContextCompat.getColor(context, R.color.ms_primary)
                // Underlined only for sent-message bubbles.
                ds.isUnderlineText = classHolder == SendTextViewHolder::class.java
            }
        }
        strBuilder?.apply {
            setSpan(clickable, start!!, end!!, flags!!)
            removeSpan(span)
        }
    }

    fun parseTag(comment: String): String {
        if (TextUtils.isEmpty(comment)) {
            return comment
        }
        var content: String = TextHelper.getInstant().escapeXml(comment) ?: comment
        if (tagMocha != null) {
            for (smsTag in tagMocha) {
                val name = smsTag.tagName
                val msgid = smsTag.msisdn
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(msgid)) {
                    continue
                }
                if (msgid == myPhone) {
                    //TODO tag chinh minh thi chi hien name, k hien phone number
                    val nameMe =
                        ContactHandler.getInstance(context).findPhoneNumberInMem(msgid!!)?.name
                            ?: ReengAccountHandler.getInstance(context).reengAccount?.let {
                                it.userName
                            }

                    smsTag.setContactName(nameMe)
                } else {
                    val phoneNumber = ContactHandler.getInstance(context).findPhoneNumberInMem(msgid!!)
                    if (phoneNumber != null) {
                        smsTag.setContactName(phoneNumber.name)
                    } else if (!TextUtils.isEmpty(smsTag.getName())) {
                        smsTag.setContactName(smsTag.getName())
                    } else if (!TextUtils.isEmpty(smsTag.msisdn)) {
                        smsTag.contactName = smsTag.msisdn
                    } else {
                        smsTag.contactName = "***"
                    }
                }
                val escapedName: String = TextHelper.getInstant().escapeXml(name!!) ?: name
                // Names are matched in escaped form because the content has already been escaped.
                if (content.indexOf(escapedName) != -1) {
                    if (!TextUtils.isEmpty(textBold)) {
                        // With bold text, the name is swapped for the plain escaped display name,
                        // with no link.
                        content = content.replaceFirst(
                            Pattern.quote(escapedName).toRegex(),
                            Matcher.quoteReplacement(
                                Html.escapeHtml(smsTag.contactName ?: smsTag.msisdn!!)
                            )
                        )
                    } else {
                        val tag = Html.escapeHtml(msgid) + "'>"
                        // Pattern.quote and quoteReplacement keep regex characters in names and
                        // replacements literal. Newlines become <br/> so fromHtml keeps the line
                        // breaks.
                        content = content.replaceFirst(
                            Pattern.quote(escapedName).toRegex(), Matcher.quoteReplacement(
                                "<font color='#0C4D9F'><a href='" + tag +
                                    Html.escapeHtml(smsTag.contactName ?: smsTag.msisdn!!) +
                                    "</a></font>"
                            )
                        ).replace("\n", "<br/>")
                    }
                }
            }
        }
        return content
    }
}
