package com.jalrolix.mochasdknew.util

import android.text.Spanned
import android.text.style.ImageSpan
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Conversions between emoji as shown (image spans) and emoji as sent (text tags, see
 * EmojiLoaderManger).
 */
object EmotionUtil {
    private val htmlTagPattern: Pattern = Pattern.compile(
        "\\[[a-z]{1,13}]|:-?\\)|:-?D|;-?\\)|:[pP]|:-?\\(|:[oO]|&lt;3|:\\*"
    )

    /**
     * The text as it is sent: every image span that carries a source (an emoji tag) is replaced by
     * that source; the rest of the text is kept as it is.
     */
    fun getRawTextFromSpan(spanned: Spanned): String {
        val spans = spanned.getSpans(0, spanned.length, ImageSpan::class.java)
        if (spans.isEmpty()) return spanned.toString()
        val sorted = spans.filter { it.source != null }
            .sortedBy { spanned.getSpanStart(it) }
        val builder = StringBuilder()
        var index = 0
        for (span in sorted) {
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            if (start < index) continue
            builder.append(spanned, index, start)
            builder.append(span.source)
            index = end
        }
        builder.append(spanned, index, spanned.length)
        return builder.toString()
    }

    /**
     * For HTML-escaped message text: every known emoji tag becomes an <img> whose src is the tag,
     * so Html.fromHtml with TagEmoticonManager.imageGetter draws the emoji. Unknown tags stay text.
     */
    fun emoTextToTag(html: String?): String {
        if (html.isNullOrEmpty()) return html ?: ""
        val matcher = htmlTagPattern.matcher(html)
        val out = StringBuffer()
        while (matcher.find()) {
            val tag = matcher.group().replace("&lt;", "<")
            val replacement = if (EmojiLoaderManger.keyOf(tag) != null) {
                "<img src=\"" + matcher.group() + "\"/>"
            } else {
                matcher.group()
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(out)
        return out.toString()
    }
}
