/*
 * Builds one section header row inside the LinearLayout it is given, with a title that takes the
 * free width and a "see all" link at the right end. bindAny sets the title text and shows the link
 * only when the TitleModel's isShowAll is set. Tapping the link passes the title's type to the
 * shared ContactMainAdapter.ClickListener.
 */
package com.jalrolix.mochasdknew.ui.contact_main

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.TitleModel
import com.jalrolix.mochasdknew.util.Utils

class TitleContactViewHolder(view: LinearLayout, val clickListener: ContactMainAdapter.ClickListener?) : BaseViewHolder<TitleModel>(view) {

    private var tvTitle: AppCompatTextView
    private var tvSeeAll: AppCompatTextView

    init {
        tvTitle = AppCompatTextView(ContextThemeWrapper(view.context, R.style.MSTextView_Title_Contact), null, 0)
        // A zero width with weight 1 lets the title fill the space the link leaves over, which
        // pushes the link to the right edge.
        val layoutParamsTitle = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParamsTitle.gravity = Gravity.CENTER_VERTICAL
        layoutParamsTitle.weight = 1.0f
        tvTitle.layoutParams = layoutParamsTitle

        tvSeeAll = AppCompatTextView(ContextThemeWrapper(view.context, R.style.MSTextView_Content), null, 0)
        val layoutParamsSeeAll = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParamsSeeAll.gravity = Gravity.CENTER_VERTICAL
        tvSeeAll.setTextColor(
            ContextCompat.getColor(
                view.context, R.color.ms_colorMain
            )
        )
        tvSeeAll.text = tvSeeAll.context.getString(R.string.ms_see_all)
        tvSeeAll.layoutParams = layoutParamsSeeAll
        tvSeeAll.setOnClickListener { handleSeeAllClick() }
        // Adds 5 dp of right padding so the link does not touch the row's edge.
        tvSeeAll.setPadding(
            0, 0, Utils.dpToPx(
                5f, tvSeeAll.context
            ), 0
        )


        view.addView(tvTitle)
        view.addView(tvSeeAll)
    }

    private fun handleSeeAllClick() {
        // Sends -1 when no data is bound.
        clickListener?.clickSeeAll(data?.type ?: -1)
    }

    override fun bindAny(item: Any?) {
        super.bindAny(item)
        if (item != null) {
            // Any item that is not a TitleModel throws here. A null item leaves the previous text
            // and link state unchanged.
            val mItem = item as TitleModel
            tvSeeAll.visibility = if (mItem.isShowAll) View.VISIBLE else View.GONE
            tvTitle.text = mItem.title
        }
    }
}
