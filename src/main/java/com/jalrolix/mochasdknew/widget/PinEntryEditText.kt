/*
 * Draws the OTP field itself: the width is split into numChars equal boxes separated by fixed
 * gaps, and each box gets an underline plus the character typed for it. init reads the box count
 * from the XML maxLength and caps input with a matching length filter. onSelectionChanged keeps
 * the caret at the end, so text only grows or shrinks at its tail. Because of that, the text
 * length is always the index of the next box to fill, which onDraw uses to pick the highlighted
 * line.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.jalrolix.mochasdknew.R

/**
 * An OTP field: one box per character (android:maxLength, 6 by default), each character drawn
 * centred over its line; the line under the next box to fill is highlighted. Selection and the
 * copy/paste menu are off, the cursor is hidden.
 */
class PinEntryEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val lineHeight = 2 * density
    private val space = 10 * density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density }
    private val colorNormal = ContextCompat.getColor(context, R.color.ms_colorIconNormal)
    private val colorActive = ContextCompat.getColor(context, R.color.ms_colorMain)
    private val numChars: Int

    init {
        // The count is read straight from the android namespace in attrs; with no attrs or no
        // maxLength it is 6, and a value of 0 or below also falls back to 6.
        val max = attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6) ?: 6
        numChars = if (max > 0) max else 6
        filters = arrayOf(InputFilter.LengthFilter(numChars))
        // Only a plain multi-line text type or an unset type becomes a number keypad; any other
        // inputType from XML is kept.
        if (inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE || inputType == 0) {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        isCursorVisible = false
        setTextIsSelectable(false)
        background = null
        // Returning false from onCreateActionMode means the copy/paste menu never opens.
        customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        setOnClickListener { setSelection(text?.length ?: 0) }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The caret always stays after the last character.
        val length = text?.length ?: 0
        if (selStart != length || selEnd != length) {
            setSelection(length)
            return
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    override fun onDraw(canvas: Canvas) {
        val available = width - paddingLeft - paddingRight
        // Example: width 340 px, no padding, density 2 gives space 20, so 6 boxes get (340 - 5 *
        // 20) / 6 = 40 px each.
        val charSize = (available - space * (numChars - 1)) / numChars
        val content = text?.toString() ?: ""
        val textPaint = paint.apply { color = currentTextColor }
        val bottom = (height - paddingBottom).toFloat()
        var start = paddingLeft.toFloat()
        for (i in 0 until numChars) {
            // When the field is full (length == numChars), no index matches, so no line is
            // highlighted.
            linePaint.color = if (i == content.length && isFocused) colorActive else colorNormal
            canvas.drawLine(start, bottom - lineHeight, start + charSize, bottom - lineHeight, linePaint)
            if (i < content.length) {
                val c = content.substring(i, i + 1)
                val w = textPaint.measureText(c)
                // The baseline sits 3 * lineHeight above the bottom, leaving a gap between the
                // character and its line.
                canvas.drawText(c, start + (charSize - w) / 2, bottom - lineHeight * 3, textPaint)
            }
            start += charSize + space
        }
    }
}
