/*
 * Draws up to three reaction emoji bitmaps in a row, then a reaction count, on a rounded white box
 * with a gray shadow. setData trims the list to three and fills listReactionBitmap through
 * EmojiLoaderManger callbacks. onMeasure sizes the view from the trimmed list and the count's text
 * bounds, and onDraw places everything with the same padding, margin and shadow values, so the two
 * must change together.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.jalrolix.database.entity.ReactionValue
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.getToPx
import com.jalrolix.mochasdknew.util.toPathRound

class ViewReaction(context: Context) : View(context) {

    internal var reactions: List<ReactionValue>? = null
    private var countReaction = 0
    private val textPain by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
            textSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_text_small, context).toFloat()
            color = Color.parseColor("#8F94A5")
        }
    }

    private var rectText = Rect()

    private val shadow = getToPx(2)

    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            setShadowLayer(shadow.toFloat(), 0f, 0f, Color.GRAY)
        }
    }

    private val emojiLoaderManger: EmojiLoaderManger by lazy {
        EmojiLoaderManger.getInstance(context)
    }

    private val marginItems: Int by lazy {
        Utils.dpToPx(1.5f, context)
    }

    private val sizeReaction: Int by lazy {
        Utils.dpToPx(14f, context)
    }

    private val paddingVertical: Int by lazy {
        Utils.dpToPx(3f, context)
    }

    private val paddingHorizontal: Int by lazy {
        Utils.dpToPx(4f, context)
    }

    /**
     * The background path is drawn with a shadow layer, which on many Android versions renders on
     * shapes only under a software layer.
     */
    init {
        setLayerType(LAYER_TYPE_SOFTWARE, paint)
    }

    var listReactionBitmap: MutableList<Bitmap> = mutableListOf()

    fun setTextSize(textSize: Float) {
        textPain.textSize = textSize
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        reactions?.apply {
            val specModeW = MeasureSpec.getMode(widthMeasureSpec)
            var specSizeW: Int = MeasureSpec.getSize(widthMeasureSpec)
            var specSizeH: Int

            // onDraw reads rectText; until a measure pass with reactions set it holds empty bounds.
            rectText = Rect()
            textPain.getTextBounds(countReaction.toString(), 0, countReaction.toString().length, rectText)

            // The height spec is ignored: vertical padding on both sides, shadow on both sides and
            // a fixed 13.5dp row give 19.5dp plus twice shadow.
            specSizeH = (paddingVertical * 2) + 2*shadow + Utils.dpToPx(13.5f, context)
            // size is the trimmed list size; each icon takes sizeReaction plus marginItems, so two
            // reactions give 31dp, plus 8dp padding, twice shadow, the count's text width and a
            // getToPx(2) gap.
            val desiredW = (size * (sizeReaction + marginItems)) + (paddingHorizontal * 2) + shadow * 2 + rectText.width() + getToPx(2)
            // EXACTLY keeps the width given by the parent
            when (specModeW) {
                MeasureSpec.UNSPECIFIED -> {
                    specSizeW = desiredW
                }

                MeasureSpec.AT_MOST -> {
                    specSizeW = Math.min(specSizeW, desiredW)
                }
            }

            setMeasuredDimension(specSizeW, specSizeH)
        }
    }

    var offsetX = -25
    var offsetY = 30

    var blurRadius = 5

    private var radiusBg: Float = 0f

    init {
        radiusBg = Utils.dpToPx(9f, context).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        listReactionBitmap?.let { bitmaps ->
            canvas?.apply {
                drawPath(RectF(0f + shadow, shadow.toFloat(), canvas.width.toFloat() - shadow, canvas.height.toFloat() - shadow).toPathRound(radiusBg), paint)
                bitmaps.forEachIndexed { index, bitmap ->
                    val rect = RectF()
                    // Icons step right by sizeReaction plus marginItems: index 1 starts at 4dp +
                    // 15.5dp = 19.5dp plus shadow and ends 14dp later.
                    rect.left = ((paddingHorizontal + ((sizeReaction + marginItems) * index))).toFloat() + shadow
                    rect.top = (paddingVertical).toFloat() + shadow
                    rect.right = (paddingHorizontal + ((sizeReaction + marginItems) * index)).toFloat() + sizeReaction + shadow
                    rect.bottom = (sizeReaction + rect.top).toFloat()

                    drawBitmap(bitmap, null, rect, null)
                }
                // The count is right aligned, ending paddingHorizontal, shadow and getToPx(2)
                // before the right edge, with its baseline set from the text height so it sits
                // near the vertical middle.
                drawText(
                    countReaction.toString(),
                    (this.width - paddingHorizontal).toFloat() - rectText.width() - shadow - getToPx(2),
                    (this.height + rectText.height()) / 2f,
                    textPain
                )
            }
        }

    }

    /**
     * The list is dereferenced with !!, so null throws NullPointerException; a list longer than
     * three becomes a view of its first three items.
     */
    fun setData(reactions: List<ReactionValue>?, countReaction: Int) {
        this.countReaction = countReaction
        this.reactions = if (reactions!!.size > 3) {
            reactions.subList(0, 3)
        } else reactions

        listReactionBitmap?.clear()
        // Bitmaps are appended in the order the callbacks fire, and invalidate runs only once the
        // callback count reaches the trimmed list size, so nothing is redrawn until every bitmap
        // has arrived.
        var count = 0
        this.reactions?.forEach {
            EmojiLoaderManger.getInstance(context).getBitmapReaction(it.key) { bitmap ->
                count++
                listReactionBitmap.add(bitmap)
                if (count == this.reactions!!.size) {
                    invalidate()
                }
            }
        }
    }

}
