/*
 * Renders chat message text with clickable spans for emails, web URLs and links in the app's own
 * scheme, plus phone numbers on the spanned path, then adds emoticons and cuts an ellipsized first
 * line by hand. setContent shows plain text at once and builds spans on an IO coroutine, posting
 * them back on the main thread only if contentVersion is unchanged. setTextSpanned builds spans
 * synchronously and bumps the same counter, so any pending background result is dropped. Each span
 * carries its match and a type number that SmartLinkMovementMethod passes to mClickListener when a
 * quick tap lands on it.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.PointF
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.Touch
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager

import java.util.regex.Pattern

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class EmoTextViewListChat : TextViewChat {
    /**
     * Every span reads this at click time, so replacing it redirects clicks on text that is
     * already shown.
     */
    var mClickListener: SmartTextClickListener? = null
    private var mContext: Context? = null
    var textId: Long? = null

    constructor(context: Context) :
            super(context) {
        mContext = context
        linksClickable = true
    }

    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs) {
        mContext = context
        linksClickable = true
    }

    fun setContent(message: String?, clickListener: SmartTextClickListener?) {
        mClickListener = clickListener
        message?.let {
            // Captured here and compared on the main thread, so a later setContent or
            // setTextSpanned call makes this result stale.
            val version = ++contentVersion
            InstanceSDK.SDKCoroutineScope.launch(Dispatchers.IO) {
                val spannableString = SpannableStringBuilder(it)
                val matcherIP = Patterns.IP_ADDRESS.matcher(spannableString)
                // A message that is wholly an IP address keeps the plain text set below and gets
                // no spans.
                if (matcherIP.matches()) {
                    return@launch
                }

                //detect email
                detectLink(
                    Patterns.EMAIL_ADDRESS,
                    spannableString,
                    6,
                    2
                )
                //detect weburl
                detectLink(
                    Patterns.WEB_URL,
                    spannableString,
                    6,
                    3
                )
                //detect mocha
                detectLink(
                    patternMocha,
                    spannableString,
                    6,
                    4
                )
                //detect Emoticon Macroable
                emotifySpannable(spannableString)

                // Text and the movement method are only touched on the main thread, and the
                // version check stops an older message from replacing newer content.
                InstanceSDK.mainScope.launch(Dispatchers.Main) {
                    if (version != contentVersion) return@launch
                    setText(spannableString, BufferType.SPANNABLE)
                    movementMethod = SmartLinkMovementMethod.instance
                    resetEllipsize(this@EmoTextViewListChat, spannableString)
                }
            }
            // Runs before the background work finishes, so plain text is visible until the spans
            // arrive.
            super.setText(it)
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
    }

    fun setTextSpanned(spanned: Spanned?, clickListener: SmartTextClickListener?) {
        val spannableString = SpannableStringBuilder(spanned)
        mClickListener = clickListener
        // Invalidates any setContent result still in flight.
        contentVersion++
        //detect phone number
        detectPhone(
            Patterns.PHONE,
            spannableString,
            6,
            1
        )
        // Phone spans are already set by this point, but a message that is entirely an IP address
        // is shown with only those spans and returns here.
        val matcherIP = Patterns.IP_ADDRESS.matcher(spannableString)
        if (matcherIP.matches()) {
            setText(spannableString, BufferType.SPANNABLE)
            return
        }

        //detect email
        detectLink(
            Patterns.EMAIL_ADDRESS,
            spannableString,
            6,
            2
        )
        //detect weburl
        detectLink(
            Patterns.WEB_URL,
            spannableString,
            6,
            3
        )
        //detect mocha
        detectLink(
            patternMocha,
            spannableString,
            6,
            4
        )
        //detect Emoticon Macroable
        emotifySpannable(spannableString)
        setText(spannableString, BufferType.SPANNABLE)
        movementMethod = SmartLinkMovementMethod.instance
        resetEllipsize(this@EmoTextViewListChat, spannableString)
    }

    /**
     * Takes the ellipsis start on the first layout line and replaces the text with that prefix
     * plus three dots. With ellipsisStart 20 and a 50 character text, the result is 23 characters.
     * It does nothing before a layout exists, or when getEllipsisStart reports 0, which also
     * covers a line with no ellipsis.
     */
    fun resetEllipsize(emoTextViewListChat: EmoTextViewListChat, spanned: Spanned) {
        emoTextViewListChat.layout?.let {
            val ellipsisStart = it.getEllipsisStart(0)
            if (ellipsisStart > 0) {
                emoTextViewListChat.text =
                    spanned.subSequence(0, ellipsisStart.coerceAtMost(spanned.length))
                emoTextViewListChat.append("...")
            }
        }
    }

    /**
     * Built once per view from schemeApp. The final character class leaves out . , ; : ! and ?, so
     * trailing punctuation after a link stays outside the match.
     */
    var REGEX =
        "\\b(" + MochaSDKManager.getInstance().schemeApp + ")://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
    val patternMocha: Pattern = Pattern.compile(REGEX)

    fun detectLink(
        pattern: Pattern,
        text: SpannableStringBuilder,
        minLengthText: Int,
        contentType: Int
    ) {
        val matcher = pattern.matcher(text)

        while (matcher.find()) {
            val linkText = text.subSequence(matcher.start(), matcher.end())
            if (linkText.length < minLengthText) {
                continue
            }
            val clickContent = matcher.group()
            text.setSpan(
                SmartLinkClickSpan(
                    clickContent,
                    contentType
                ), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Works like detectLink, but also skips a match whose first character is @.
     */
    private fun detectPhone(
        pattern: Pattern,
        text: SpannableStringBuilder,
        minLengthText: Int,
        contentType: Int
    ) {
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val linkText = text.subSequence(matcher.start(), matcher.end())
            if (matcher.start() < 0 || text[matcher.start()] == '@' || linkText.length < minLengthText) {
                continue
            }
            val clickContent = matcher.group()
            text.setSpan(
                SmartLinkClickSpan(
                    clickContent,
                    contentType
                ), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Declared inner so that, at click time, it reaches the mClickListener of the view that
     * created it.
     */
    inner class SmartLinkClickSpan(
        var content: String,
        var type: Int
    ) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            mClickListener?.onSmartTextClick(
                content,
                type
            )
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }

    /**
     * Reports no focusable descendants, so the links do not make the view a focus target for its
     * container.
     */
    override fun hasFocusable(): Boolean {
        return false
    }

    /**
     * Handles clicks itself instead of on press. A link fires only if the finger lifts on a span
     * within 10 pixels of the press, measured as summed x and y distance, and within 200 ms of it.
     */
    class SmartLinkMovementMethod : LinkMovementMethod() {
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Converts the touch to layout coordinates by removing padding and adding
                    // scroll, then finds the character offset under it.
                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    x -= widget.totalPaddingLeft
                    y -= widget.totalPaddingTop
                    x += widget.scrollX
                    y += widget.scrollY
                    val layout = widget.layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    val link = buffer.getSpans(off, off, ClickableSpan::class.java)
                    if (link.isNullOrEmpty()) {
                        Selection.removeSelection(buffer)
                        Touch.onTouchEvent(widget, buffer, event)
                        // Returning false for a touch outside any span lets the event go on to
                        // other handlers.
                        return false
                    } else {
                        Selection.setSelection(
                            buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0])
                        )
                    }
                    // Stored in the companion object, so every view using this method shares the
                    // same press state.
                    previousPoint = PointF(event.x, event.y)
                    actionDownPoint = PointF(event.x, event.y)
                    touchDownTime = System.currentTimeMillis()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    previousPoint = PointF(event.x, event.y)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    x -= widget.totalPaddingLeft
                    y -= widget.totalPaddingTop
                    x += widget.scrollX
                    y += widget.scrollY
                    val layout = widget.layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    val link = buffer.getSpans(off, off, ClickableSpan::class.java)
                    if (link.isNullOrEmpty()) {
                        Selection.removeSelection(buffer)
                        Touch.onTouchEvent(widget, buffer, event)
                        return false
                    }
                    val currentPoint = PointF(event.x, event.y)
                    val currTime = System.currentTimeMillis()
                    // For a press at (100, 50) and a release at (104, 53) after 150 ms, the
                    // distance is 4 + 3 = 7, which is under 10, so the first span at the release
                    // point is clicked.
                    if ((abs(currentPoint.x - actionDownPoint.x) + abs(currentPoint.y - actionDownPoint.y) < touchMoveFactor) && currTime - touchDownTime < touchTimeFactor) {
                        link[0].onClick(widget)
                    }
                    return true
                }
            }
            // Other actions, such as cancel, go to the default Touch handling.
            return Touch.onTouchEvent(widget, buffer, event)
        }

        companion object {
            private var sInstance: SmartLinkMovementMethod? = null
            private const val touchMoveFactor = 10
            private const val touchTimeFactor = 200
            private var touchDownTime = 0L
            private var actionDownPoint: PointF = PointF(0f, 0f)
            private var previousPoint: PointF = PointF(0f, 0f)

            val instance: LinkMovementMethod
                get() {
                    // Lazily creates one shared instance on first access.
                    if (sInstance == null) sInstance = SmartLinkMovementMethod()
                    return sInstance as SmartLinkMovementMethod
                }
        }
    }

}
