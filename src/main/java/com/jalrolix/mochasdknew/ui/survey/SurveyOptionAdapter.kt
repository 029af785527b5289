/*
 * Renders the options of one survey as rows built entirely in code, each with a checkbox, a
 * progress bar sized to the option's share of all selections, the option title, a caption with the
 * count and percentage, and a trailing icon. The adapter-level countAllSelect is read by every
 * holder as the shared denominator, so callers must set it before binding or refreshing rows. Taps
 * on a row or its icon go to the listener along with the option, its position and the holder.
 * Options without an id get an enabled, watched title whose text changes are copied back into the
 * option.
 */
package com.jalrolix.mochasdknew.ui.survey

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Survey
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.toPx
import com.jalrolix.mochasdknew.widget.ViewProgress
import java.text.DecimalFormat
import kotlin.math.roundToInt

class SurveyOptionAdapter(val survey: Survey, val listener: SurveyOptionAdapterListener) :
    BaseAdapter<Survey.Option, BaseViewHolder<Survey.Option>>() {
    /**
     * Total selections across all options, used as the denominator in every row's percentage. The
     * adapter never changes it itself, and zero makes every row show 0%.
     */
    var countAllSelect = 0
    /**
     * Created on first use and shared by all rows. It keeps at most two fraction digits, so
     * 33.3333 prints as 33.33, using the default locale's separators.
     */
    private val df: DecimalFormat by lazy {
        DecimalFormat().apply {
            maximumFractionDigits = 2
        }
    }

    /**
     * viewType is ignored, and each row starts as an empty ConstraintLayout whose children are
     * added by the holder's init.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Survey.Option> {
        return SurveyOptionViewHolder(ConstraintLayout(parent.context))
    }

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the ones it
     * needs.
     */
    interface SurveyOptionAdapterListener {
        fun clickSelect(option: Survey.Option, position: Int, viewHolder: SurveyOptionViewHolder) {

        }

        fun clickDetail(option: Survey.Option, position: Int, viewHolder: SurveyOptionViewHolder) {

        }
    }

    inner class AddItemHolder(private val editText: AppCompatEditText) : BaseViewHolder<Int>(editText) {
        override fun bindAny(item: Any?) {
            super.bindAny(item)
            // The hint's format argument is the 1-based position, so the item at adapter position
            // 2 gets 3.
            editText.hint = context.getString(R.string.ms_plan_option, adapterPosition + 1)
        }
    }

    /**
     * Acts as click listener for both the whole row and the icon, and as text watcher for the
     * title of id-less options.
     */
    inner class SurveyOptionViewHolder(constraintRoot: ConstraintLayout) : BaseViewHolder<Survey.Option>(constraintRoot), View.OnClickListener, TextWatcher {
        private lateinit var checkBox: AppCompatCheckBox
        private lateinit var viewProgress: ViewProgress
        private lateinit var tvOption: AppCompatTextView
        private lateinit var tvSelect: AppCompatTextView
        private lateinit var icDetail: AppCompatImageView
        /**
         * Both branches reset enabled state, icon, visibility and watcher, because a recycled
         * holder may last have shown the other kind of option.
         */
        override fun bindObject(item: Survey.Option) {
            super.bindObject(item)
            data?.let {
                checkBox.isChecked = it.selected
                tvOption.text = it.title
                bindProgress()
                // Options without an id are user-added and can be edited or removed
                if (it.id.isNullOrEmpty()) {
                    tvOption.isEnabled = true
                    icDetail.visibility = View.VISIBLE
                    icDetail.setImageResource(R.drawable.ms_ic_close_fill)
                    tvOption.addTextChangedListener(this)
                    tvOption.hint = context.getString(R.string.ms_plan_option, adapterPosition + 1)
                } else {
                    tvOption.removeTextChangedListener(this)
                    tvOption.isEnabled = false
                    icDetail.setImageResource(R.drawable.ms_ic_left_arrow)
                    // For options with an id, the arrow is shown only when the option has at least
                    // one selection.
                    if (it.countSelectOption > 0) {
                        icDetail.visibility = View.VISIBLE
                    } else {
                        icDetail.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Can be called on its own after a selection toggles, without a full rebind. It also
         * resyncs the checkbox with the option.
         */
        fun bindProgress(isAnimation: Boolean = true) {
            val op = data ?: return

            // Other users' selections plus one if the current user picked this option. For
            // example, 3 others plus a selection out of countAllSelect 8 gives 4, which is 50%.
            val selectedCount = op.countSelectExcludeUser + (if (op.selected) 1 else 0)
            // The zero check avoids 0/0 producing NaN before any selection exists.
            val percent = if (countAllSelect == 0) 0f
            else (selectedCount.toFloat() * 100f / countAllSelect.toFloat())

            tvSelect.text = context.getString(
                R.string.ms_percent_select,
                selectedCount,
                df.format(percent) + "%"
            )

            // The bar takes a whole percent, so 33.33 becomes 33, while the caption keeps two
            // decimals.
            viewProgress.bindProgress(percent.roundToInt(), isAnimation)
            checkBox.isChecked = op.selected
        }


        /**
         * Each child gets a generated id so later constraints can point at it. The shared params
         * variable captures each child's new layout params so the following apply edits that same
         * object.
         */
        init {
            var params: ConstraintLayout.LayoutParams
            // Not clickable, so touching it does not toggle it by itself. Its checked state only
            // comes from the option during binding.
            checkBox = AppCompatCheckBox(ContextThemeWrapper(context, R.style.MSCheckBoxApp), null, 0).apply {
                id = ViewCompat.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                    params = it
                }
                params.apply {
                    // 0 is ConstraintLayout's parent id, so the checkbox is pinned to the parent's
                    // left, top and bottom.
                    leftToLeft = 0
                    topToTop = 0
                    bottomToBottom = 0
                }
                isClickable = false

            }
            constraintRoot.addView(checkBox)
            viewProgress = ViewProgress(context).apply {
                id = ViewCompat.generateViewId()
                // A size of 0 means match-constraint, so the bar spans from the checkbox to the
                // parent's right across the full row height, behind the texts.
                layoutParams = ConstraintLayout.LayoutParams(0, 0).also {
                    params = it
                }
                params.apply {
                    topToTop = 0
                    leftToRight = checkBox.id
                    leftMargin = DimensionValue.contentPadding
                    bottomToBottom = 0
                    rightToRight = 0
                }
                setRadius(10.toPx)
                setColor(ContextCompat.getColor(context, R.color.ms_colorWhite), ContextCompat.getColor(context, R.color.ms_color_progress_survey))
            }
            constraintRoot.addView(viewProgress)
            tvOption = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content), null, 0).apply {
                id = ViewCompat.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also {
                    params = it
                }
                params.apply {
                    leftToLeft = viewProgress.id
                    topToTop = viewProgress.id
                    topMargin = 8.toPx
                    leftMargin = DimensionValue.paddingHorizontalPage
                    horizontalBias = 0f
                    constrainedWidth = true
                    verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
                    rightMargin = 40.toPx
                }
                setTextColor(Color.BLACK)
                // Resource 0 clears any background the theme style gave the title.
                setBackgroundResource(0)
            }
            constraintRoot.addView(tvOption)
            tvSelect = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content_Description_Small), null, 0).apply {
                id = ViewCompat.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                    params = it
                }
                params.apply {
                    topToBottom = tvOption.id
                    leftToLeft = tvOption.id
                    bottomToBottom = 0
                    constrainedWidth = true
                    horizontalBias = 0f
                    bottomMargin = 8.toPx
                }

            }

            constraintRoot.addView(tvSelect)
            icDetail = AppCompatImageView(context).apply {
                id = ViewCompat.generateViewId()
                // Fixed 21x29 dp touch target with 4 dp padding on every side around the image.
                layoutParams = ConstraintLayout.LayoutParams(21.toPx, 29.toPx).also {
                    params = it
                }
                params.apply {
                    rightToRight = 0
                    topToTop = 0
                    bottomToBottom = 0
                    rightMargin = DimensionValue.paddingHorizontalPage
                }
                4.toPx.let { setPadding(it, it, it, it) }
                isClickable = true
                setImageResource(R.drawable.ms_ic_left_arrow)
            }

            constraintRoot.addView(icDetail)
            // Hidden until bindObject decides, per option, whether to show it.
            icDetail.visibility = View.GONE
            icDetail.setOnClickListener(this)
            // The root is the RecyclerView item, so it needs RecyclerView params. The top margin
            // spaces consecutive rows apart.
            constraintRoot.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = DimensionValue.paddingHorizontalPage
            }
            constraintRoot.setPadding(DimensionValue.paddingHorizontalPage, 0, DimensionValue.paddingHorizontalPage, 0)
            constraintRoot.setOnClickListener(this)
            (tvOption.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = tvSelect.id
                rightToLeft = icDetail.id
            }
            (tvSelect.layoutParams as ConstraintLayout.LayoutParams).apply {
                rightToLeft = icDetail.id
            }
        }

        /**
         * data!! assumes the holder has been bound. Clicks from any other view are ignored.
         */
        override fun onClick(v: View?) {
            when (v) {
                itemView -> listener.clickSelect(data!!, adapterPosition, this)
                icDetail -> listener.clickDetail(data!!, adapterPosition, this)
            }

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable?) {
            // Only id-less options take typed text as their title. Options with an id keep their
            // title whatever the field shows.
            if (data?.id.isNullOrEmpty()) {
                data?.title = editable.toString()
            }
        }
    }
}
