/*
 * An AppCompatEditText for chat input that, after every edit, scans the text near the cursor for
 * emoji tags and replaces each one EmojiLoaderManger recognises with the span it builds. Each
 * constructor installs the same TextWatcher, whose afterTextChanged runs emotifySpannable. The
 * isEmotifySpannable flag stops the replacements made inside that scan from starting another scan.
 * Between scans, lastSelection keeps the cursor position, which bounds the next scan window.
 * getTextTag turns the content back into raw text and swaps the display names from listUser for
 * their jidNumber, and the back key goes to onBackPressClick while isShowingkeyboard is set.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.util.EmotionUtil

import timber.log.Timber

class MyChatEditText : AppCompatEditText {
    var delegate: EditTextChatDelegate? = null
    private var isEmotifySpannable: Boolean = false
    /**
     * Longest tag the scan window allows for: a rescan starts this many characters before the
     * cursor, so a tag just completed there is still seen whole.
     */
    private val maxLengthEmoTag = 15
    /**
     * Characters of the tag being collected, from its opening character on; a new buffer is made
     * whenever an opening character or U+FFFC is met.
     */
    private var buffer: StringBuilder? = null
    var orginString: StringBuilder? = null
    private val emojiLoaderManger: EmojiLoaderManger by lazy {
        EmojiLoaderManger.getInstance(context)
    }
    var isShowingkeyboard = false
    /**
     * Cursor position recorded at the end of the previous scan; it is compared with the current
     * cursor to choose where the next scan starts.
     */
    private var lastSelection = 0
    /**
     * Both are recomputed at the end of every scan: the number of ImageSpan objects in the whole
     * text, and whether the text is one character carrying one such span.
     */
    var emojiCount = 0
    var isSingleEmoji = false
    var onBackPressClick: (() -> Unit )? = null
    /**
     * Tagged users, filled by callers through getListUser, which returns this same mutable list;
     * getTextTag reads it.
     */
    private val listUser = ArrayList<PhoneNumber>()


    fun getListUser(): ArrayList<PhoneNumber> {
        return listUser
    }

    constructor(context: Context) : super(context) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // editable.replace inside emotifySpannable fires this watcher again, and the flag
                // makes that nested call return at once.
                if (isEmotifySpannable) return
                emotifySpannable(s)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                Timber.d("beforeTextChanged: $s")
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                Timber.d("onTextChanged: $s")
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (isEmotifySpannable) return
                emotifySpannable(s)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                Timber.d("beforeTextChanged: $s")
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                Timber.d("onTextChanged: $s")
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (isEmotifySpannable) return
                emotifySpannable(s)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                Timber.d("beforeTextChanged: $s")
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                Timber.d("onTextChanged: $s")
            }
        })
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        Timber.d("event = ${event.action}")
        // Pre-IME dispatch sees the back press before the input method does; while
        // isShowingkeyboard is set, the press goes to onBackPressClick, and returning true stops
        // any further handling of it.
        if (isShowingkeyboard && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressClick?.invoke()
            return true
        }

        return super.dispatchKeyEventPreIme(event)
    }

    interface EditTextChatDelegate {
    }

    private fun emotifySpannable(editable: Editable) {
        // Set before any edit so the watcher ignores the edits made here; both return paths clear
        // it again.
        isEmotifySpannable = true
        var start = 0
        var length = editable.length
        if (length <= 0) {
            isEmotifySpannable = false
            return
        }
        // Scan window: if the cursor is at or after lastSelection and lastSelection is at least
        // 16, start 15 before lastSelection; if the cursor moved back and is at least 16, start 15
        // before the cursor. E.g. lastSelection 20 and cursor 22 give start 5, lastSelection 30
        // and cursor 25 give start 10, and smaller positions leave start at 0.
        val lastSpannablePosition = selectionStart
        // only rescan the part around the cursor that may hold a newly typed tag
        if (maxLengthEmoTag + 1 <= lastSelection && lastSelection <= lastSpannablePosition) {
            start = lastSelection - maxLengthEmoTag
        } else if (lastSpannablePosition < lastSelection && maxLengthEmoTag + 1 <= lastSpannablePosition) {
            start = lastSpannablePosition - maxLengthEmoTag
        }
        // Text deleted since the last scan can leave start past the end; resetting it to 0 keeps
        // the first read in range, which the do-while needs because it reads editable[i] before
        // testing i.
        start = if (editable.length <= start) 0 else start
        // tag started with ':', ';' or '<'
        var isStartCodeDefind = false
        // tag started with '['
        var isContainStartCode = false
        // countAgain is the number of characters appended to buffer, opening character included,
        // and tagStartIndex is where that opening character sits; together they give the range to
        // replace.
        var countAgain = 0
        var tagStartIndex = 0

        var i = start
        do {
            // An opening character always starts a new tag here, dropping any tag that was only
            // partly collected.
            val character = editable[i]
            when (character) {
                '[' -> {
                    buffer = StringBuilder()
                    isContainStartCode = true
                    countAgain = 0
                    tagStartIndex = i
                }
                ':', ';', '<' -> {

                    buffer = StringBuilder()
                    isStartCodeDefind = true
                    countAgain = 0
                    tagStartIndex = i
                }
            }
            if (isContainStartCode || isStartCodeDefind) {
                // U+FFFC, the object replacement character, abandons the open tag when it is met
                // inside it.
                if (character == '\uFFFC') {
                    buffer = StringBuilder()
                    isContainStartCode = false
                    isStartCodeDefind = false
                } else {
                    buffer?.append(character)
                    countAgain++
                    if (isStartCodeDefind && countAgain >= 2 || isContainStartCode && character == ']') {
                        // A tag opened by ':', ';' or '<' is looked up at every length from 2 on;
                        // a tag opened by '[' is looked up only when ']' closes it.
                        val codeEmoji = buffer.toString()
                        val existEmoTagFromText = emojiLoaderManger.getExistEmoTagFromText(codeEmoji)
                        if (!TextUtils.isEmpty(existEmoTagFromText)) {
                            val startIndex = tagStartIndex

                            // E.g. a four-character tag opened at index 3 has countAgain 4, so
                            // indices 3 up to 7 (end excluded) are replaced.
                            val endIndex = startIndex + countAgain
                            editable.replace(
                                startIndex,
                                endIndex,
                                emojiLoaderManger.getSpannedFromTag(
                                    context,
                                    existEmoTagFromText,
                                    textSize
                                )
                            )
                            // The replacement changes the text length, so the loop bound is
                            // refreshed; i goes back to the tag start, so scanning resumes at the
                            // next index after it.
                            length = editable.length
                            isStartCodeDefind = false
                            isContainStartCode = false
                            i = tagStartIndex
                        } else {
                            // A miss ends a ':', ';' or '<' tag once it passes 3 characters, so
                            // lengths 2, 3 and 4 are tried; a '[' tag ends at the ']' that failed
                            // to match.
                            if (isStartCodeDefind && countAgain > 3) {
                                isStartCodeDefind = false
                            } else if (isContainStartCode && (countAgain > maxLengthEmoTag || character == ']')) {
                                isContainStartCode = false
                            }
                        }
                    }
                }
            }
        } while (++i < length)
        // Recorded after the replacements, so the next call measures its window from where the
        // cursor ended up.
        lastSelection = selectionStart

        isEmotifySpannable = false
        emojiCount =
            editable.getSpans(0, editable.length, ImageSpan::class.java).size
        // length was refreshed after each replacement and equals editable.length here, so this is
        // true only for a one-character text holding exactly one ImageSpan.
        isSingleEmoji = emojiCount == 1 && length == 1
        Timber.d("$isSingleEmoji")
        Timber.d("count emoji $emojiCount")
    }

    /**
     *  try get string from editText and replace by original text(user@domain)
     * @return string tag content
     *
     * */
    fun getTextTag(): String {
        // Spans are first turned back into raw text, so the name replacement works on a plain
        // string; text is assumed non-null.
        var textContent = EmotionUtil.getRawTextFromSpan(text!!)
        if (listUser.isEmpty()) return textContent
        // Each entry replaces only the first case-sensitive match of its showName, so a name that
        // appears twice needs two entries; entries with a null jidNumber are skipped.
        for (user in listUser) {
            val oldName = user.showName
            var newName = user.jidNumber
            if (newName != null){
                // A jidNumber equal to the ms_tag_all string always gets an '@' prefix; any other
                // jidNumber gets one only if it contains no '@' already.
                if (newName == context.getString(R.string.ms_tag_all)) {
                    textContent =
                        textContent.replaceFirst(oldName, "@${newName}", false)
                } else{
                    if (!newName.contains('@')) newName = "@${newName}"
                    textContent =
                        textContent.replaceFirst(oldName, newName, false)
                }
            }
        }
        return textContent
    }
}
