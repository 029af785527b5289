/*
 * Shows chat text with emoticon codes swapped for emoji spans. setContent wraps the raw string in
 * a SpannableStringBuilder on an IO coroutine, runs emotifySpannable over it, then posts the
 * result to the main executor. contentVersion is read on both threads, so a slow pass cannot
 * overwrite newer text. emotifySpannable scans the text for candidate tags, looks each one up
 * through EmojiLoaderManger and replaces matches in place. lastSelection is carried from one scan
 * to the next so the scan can restart near the cursor.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.core.AppExecutors
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.common.InstanceSDK

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class TextViewChat : AppCompatTextView {
    private var isEmotifySpannable: Boolean = false
    private val maxLengthEmoTag = 15
    private var buffer: StringBuilder? = null
    private val emojiLoaderManger by lazy { EmojiLoaderManger.getInstance(context) }
    private var lastSelection = 0
    /** Bumped by each new content; a pass started for an older one does not set its text. */
    protected var contentVersion = 0
    val appExecutors by lazy { AppExecutors.getInstance() }
    var countEmoji = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    open fun setContent(content: String){
        // Capture this call's version before leaving the main thread; the posted block compares it
        // with the current value and drops the result if setContent ran again meanwhile.
        val version = ++contentVersion
        InstanceSDK.SDKCoroutineScope.launch(Dispatchers.IO) {
            try {
                val spannableStringBuilder = SpannableStringBuilder(content)
                emotifySpannable(spannableStringBuilder)
                appExecutors.executorMain.execute {
                    if (version == contentVersion) setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
                }
            }catch (e: Exception) {
                // Any failure while building spans falls back to the unformatted string, still
                // guarded by the version check.
                appExecutors.executorMain.execute {
                    if (version == contentVersion) setText(content)
                }
            }
        }
    }

    /**
     * Serialised because lastSelection and buffer are instance state shared by every caller;
     * isEmotifySpannable is set for the duration of the scan.
     */
    @Synchronized
    fun emotifySpannable(editable: Editable){
        isEmotifySpannable = true
        var len = editable.length
        if (len <= 0) {
            isEmotifySpannable = false
            return
        }

        //set end ham search bat dau tu lastSelection toi vi tri cuoi cua con tro
        val end = selectionStart
        // start searching maxLengthEmoTag chars before the earlier of lastSelection and the cursor
        var s = if (maxLengthEmoTag + 1 <= lastSelection && lastSelection <= end) {
            // Example: lastSelection 20 and cursor 30 give s = 20 - 15 = 5, so a tag of up to 15
            // chars ending near lastSelection is still caught; below 16 the scan starts at 0.
            lastSelection - maxLengthEmoTag
        } else if (end < lastSelection && maxLengthEmoTag + 1 <= end)
            end - maxLengthEmoTag
        else 0
        var startEmo = 0
        var charSequenceLength = 0
        var checkEmotion = false
        var checkSpecialText = false
        // Guards against a start index left over from a longer earlier text.
        if (editable.length <= s)
            s = 0
        var i = s
        while (i < len) {
            val charc = editable[i]
            // '[' opens a bracketed tag; a later opener discards the pending candidate and
            // restarts from the new position.
            if (charc == '[') {
                buffer = StringBuilder()
                checkEmotion = true
                startEmo = i
                charSequenceLength = 0
            } else if (charc == ':' || charc == ';' || charc == '<') {// <3
                buffer = StringBuilder()
                checkSpecialText = true
                charSequenceLength = 0
                startEmo = i
            }

            if (checkEmotion || checkSpecialText) {
                // An object replacement character cancels the pending candidate, so the scan never
                // matches across it.
                if (charc.code == 0xFFFC) {//ObjectReplacementCharacter
                    buffer = StringBuilder()
                    checkEmotion = false
                    checkSpecialText = false
                } else {
                    buffer?.append(charc)
                    charSequenceLength++
                    if (checkSpecialText && charSequenceLength >= 2 || checkEmotion && charc == ']') {
                        val emo = emojiLoaderManger.getExistEmoTagFromText(buffer.toString())
                        if (!TextUtils.isEmpty(emo)) {
                            editable.replace(
                                startEmo,
                                startEmo + charSequenceLength,
                                emojiLoaderManger.getSpannedFromTag(context, emo, textSize)
                            )
                            // The replacement can change the text length, so the loop bound is
                            // refreshed.
                            len = editable.length
                            checkEmotion = false
                            checkSpecialText = false
                            // With the i++ below, scanning resumes at startEmo + 1.
                            i = startEmo
                        } else if ((checkSpecialText && charSequenceLength > 3)) {
                            checkSpecialText = false
                        } else if (checkEmotion && (charSequenceLength > maxLengthEmoTag || charc == ']')) {
                            checkEmotion = false
                        }
                    }
                }
            }
            i++
        }
        // Remembered so the next call can begin near this cursor position.
        lastSelection = selectionStart
        isEmotifySpannable = false
    }

}
