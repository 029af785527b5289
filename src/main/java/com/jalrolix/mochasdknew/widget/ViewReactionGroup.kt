/*
 * Lays out up to three reaction icons followed by a count text in a horizontal LinearLayout. Type
 * 0 adds padding and a background drawable around small icons; type 1 uses 24dp icons and a 14dp
 * main-colored count with a left margin. setData updates the count text, requests bitmaps from
 * EmojiLoaderManger for the first three reactions and creates the second and third image views
 * only when their bitmap arrives, placing them before tvCount. Slots beyond the current list size
 * are hidden with GONE.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jalrolix.database.entity.ReactionValue
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.getToPx

class ViewReactionGroup(context: Context, private var type: Int = 0) :
    LinearLayout(context) {

    lateinit var imgReact1: AppCompatImageView
    var imgReact2: AppCompatImageView? = null
    var imgReact3: AppCompatImageView? = null
    /**
     * One stored key per icon slot; setData requests a bitmap only for slots whose key differs
     * from the stored one.
     */
    private val oldReactKey = intArrayOf(-1, -1, -1)
    var sizeReaction: Int = Utils.dpToPx(13.5f, context)
    var textSizeDp = 12

    private var countReaction = 0
    private lateinit var tvCount: AppCompatTextView
    private var listImage: List<AppCompatImageView> = mutableListOf()

    init {
        if (type == 0) {
            val paddingVertical = Utils.dpToPx(3f, context)
            val paddingHorizontal = Utils.dpToPx(5f, context)
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            setBackgroundResource(R.drawable.ms_bg_view_reaction)
        }
        // This must run before createImageView below, because each image view takes its width and
        // height from sizeReaction at creation time.
        if (type == 1) {
            sizeReaction = Utils.dpToPx(24f, context)
        }
        imgReact1 = createImageView()
        addView(imgReact1)
        tvCount =
            AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_Description_Small
                ), null, 0
            ).apply {

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    if (type == 1) {
                        leftMargin = Utils.dpToPx(2f, context)
                    }
                }
                if (type == 1) {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    setTextColor(ContextCompat.getColor(context, R.color.ms_colorTextMain))
                }
                this.layoutParams = layoutParams
            }
        addView(tvCount)
    }

    fun setData(reactions: List<ReactionValue>?, countReaction: Int) {
        this.countReaction = countReaction
        tvCount.text = countReaction.toString()
        // reactions is dereferenced with !!, so null throws NullPointerException; at most the
        // first three entries are used.
        val size = if (reactions!!.size <= 3) {
            reactions.size
        } else 3
        for (i in 0 until size) {
            if (oldReactKey[i] != reactions[i].key) {
                val emojiLoaderManger = EmojiLoaderManger.getInstance(context)
                emojiLoaderManger.getBitmapReaction(reactions[i].key) {
                    when (i) {
                        0 -> {
                            imgReact1.setImageBitmap(it)
                        }
                        1 -> {
                            // Views are inserted by index rather than appended so the icons stay
                            // before tvCount.
                            if (imgReact2 == null) {
                                imgReact2 = createImageView()
                                addView(imgReact2, 1)
                            }
                            imgReact2?.setImageBitmap(it)
                            imgReact2?.visibility = View.VISIBLE
                        }
                        2 -> {
                            if (imgReact3 == null) {
                                imgReact3 = createImageView()
                                // If the third bitmap arrives first, imgReact3 goes to index 1,
                                // and a later imgReact2 inserted at index 1 pushes it to 2, giving
                                // icon1, icon2, icon3, count either way.
                                addView(imgReact3, if (imgReact2 != null) 2 else 1)
                            }
                            imgReact3?.setImageBitmap(it)
                            imgReact3?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        // Hiding runs right after the requests, without waiting for callbacks; zero or one entry
        // hides both extra icons, two entries hide only the third, and imgReact1 stays visible.
        if (size < 2) {
            imgReact3?.visibility = View.GONE
            imgReact2?.visibility = View.GONE
        } else if (size < 3) {
            imgReact3?.visibility = View.GONE
        }
    }

    internal fun createImageView(): AppCompatImageView {
        return AppCompatImageView(context).apply {
            val layoutParams = LayoutParams(
                sizeReaction,
                sizeReaction
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Type 0 leaves a getToPx(2) gap after each icon, other types 5dp.
                rightMargin = if (type == 0) getToPx(2) else Utils.dpToPx(5f, context)
            }
            this.layoutParams = layoutParams
        }
    }
}
