/*
 * Builds a search result row in code: a horizontal linear layout holding a square avatar and a
 * text view of up to two lines. The views are returned in a fixed order, wrapper, then avatar,
 * then content, so callers can pick them by index.
 */
package com.jalrolix.mochasdknew.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.widget.RoundedImageView

object LayoutCommon {

    //create item search: wrapper, avatar, content
    fun createItemSearch(context: Context): List<View> {
        val wrapperCO = LinearLayoutCompat(context).apply {
            id = ViewCompat.generateViewId()
            // RecyclerView layout params are used because the wrapper serves as the root view of a
            // list item.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayoutCompat.HORIZONTAL
            setPadding(
                0,
                DimensionValue.paddingRowVertical,
                0,
                DimensionValue.paddingRowVertical
            )
        }
        val avatar = RoundedImageView(ContextThemeWrapper(context, R.style.MSStyleImageAvatar), null, 0).apply {
            // The same converted size is used for both width and height, so the avatar is square.
            val size = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, context)
            layoutParams = LinearLayoutCompat.LayoutParams(
                size,
                size
            ).apply {
                leftMargin = DimensionValue.paddingHorizontalPage
                gravity = Gravity.CENTER_VERTICAL
            }
        }
        wrapperCO.addView(avatar)
        val contentCO = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content), null, 0).apply {
            // A width of 0 with weight 1 lets the text fill the space left after the avatar and
            // its margins.
            layoutParams =
                LinearLayoutCompat.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    weight = 1f
                    gravity = Gravity.CENTER_VERTICAL
                    leftMargin = DimensionValue.contentPadding
                }
            setMaxLines(2)
        }
        wrapperCO.addView(contentCO)
        return arrayListOf(wrapperCO, avatar, contentCO)
    }
}
