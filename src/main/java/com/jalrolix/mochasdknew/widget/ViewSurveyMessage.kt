/*
 * Renders a survey as a vertical card with up to three option rows, an optional line that counts
 * the remaining options, and a button that opens the full vote. Each row layers a progress bar
 * under the option title and its vote count. The init block builds the title, the first two rows
 * and the button once. bindSurvey fills them from a Survey, adds the third row and the
 * extra-options line the first time a survey needs them, and on later binds only toggles
 * visibility. Button clicks and the height from the first layout pass go out through
 * ViewSurveyListener, so bindSurvey must run before the button is clicked.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Survey
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.toPx
import kotlin.math.roundToInt

/**
 * The view is its own click listener, so the button can register it directly. Child order is
 * title, row 1, row 2, optional row 3, optional extra-options line, then the button, and the
 * index-based addView calls in bindSurvey depend on that order.
 */
class ViewSurveyMessage(context: Context) : LinearLayout(context), View.OnClickListener {
    /**
     * Set on the first onLayout so the listener hears the height only once per instance; nothing
     * resets it, so a recycled view never reports again.
     */
    private var isEmitEventLayoutChange = false
    private var tvTitleSurvey: AppCompatTextView? = null

    /**
     * Row 1 has a container, the option title, a progress bar drawn behind both texts, and the
     * vote count; rows 2 and 3 repeat the same four parts.
     */
    private var viewOption1: ConstraintLayout? = null
    private var tvOption1: AppCompatTextView? = null
    private var viewProgress1: ViewProgress? = null
    private var tvCountOption1: AppCompatTextView? = null

    private var viewOption2: ConstraintLayout? = null
    private var tvOption2: AppCompatTextView? = null
    private var viewProgress2: ViewProgress? = null
    private var tvCountOption2: AppCompatTextView? = null

    /**
     * Row 3 fields stay null until a bound survey has at least three options; bindSurvey creates
     * them then and reuses them afterward.
     */
    private var viewOption3: ConstraintLayout? = null
    private var tvOption3: AppCompatTextView? = null
    private var viewProgress3: ViewProgress? = null
    private var tvCountOption3: AppCompatTextView? = null

    /**
     * bindSurvey creates this lazily for surveys with more than three options and afterwards only
     * shows or hides it.
     */
    private var tvOtherOption: AppCompatTextView? = null
    private var btnSee: RoundedTextView? = null

    var listener: ViewSurveyListener? = null
    private var conversation: Conversation? = null
    /**
     * This is the last survey passed to bindSurvey. onClick hands it to the listener through !!,
     * so a click before any bind throws.
     */
    var currentSurvey: Survey? = null

    init {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // RecyclerView.LayoutParams make the view a direct list item whose width fills the list
        // and whose height follows its children.
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = DimensionValue.contentPadding
            bottomMargin = 5.toPx
        }
        setPadding(
            DimensionValue.paddingHorizontalPage,
            20.toPx,
            DimensionValue.paddingHorizontalPage,
            DimensionValue.paddingHorizontalPage
        )
        setBackgroundResource(R.drawable.ms_bg_survey_message)

        // The title is child index 0, styled through a ContextThemeWrapper around MSTextView_Title
        // and then forced bold on top of that style's typeface.
        tvTitleSurvey = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Title
            ), null, 0
        ).apply {
            id = ViewCompat.generateViewId()
            layoutParams =
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setTypeface(typeface, Typeface.BOLD)

            addView(this)
        }

        // Row 1 becomes child index 1. Its children are added in drawing order, progress first, so
        // both texts paint over the bar.
        viewOption1 = createViewOption().also {
            addView(it)
        }

        viewProgress1 = ViewProgress(context).apply {
            // A 0 by 0 size with all four parent constraints means match-constraints, so the bar
            // stretches over the whole row and its height comes from the text views.
            layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            setRadius(10.toPx)
            setColor(
                ContextCompat.getColor(context, R.color.ms_colorWhite),
                ContextCompat.getColor(context, R.color.ms_color_progress_survey)
            )

            viewOption1?.addView(this)
        }

        // The count is created before the option title because the title's rightToLeft constraint
        // reads the count's id, which must already exist.
        tvCountOption1 =
            AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content
                ), null, 0
            ).apply {
                id = ViewCompat.generateViewId()
                layoutParams = layoutParamsTvCount()

                viewOption1?.addView(this)
            }

        tvOption1 = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Content
            )
        ).apply {
            id = ViewCompat.generateViewId()
            layoutParams = layoutParamsTextOption().apply {
                // The title ends at the count's left edge, so a long title is ellipsized instead
                // of running under the number.
                rightToLeft = tvCountOption1!!.id
            }
            setPadding(
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage
            )
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END

            viewOption1?.addView(this)
        }

        // Row 2 becomes child index 2 and is built the same way as row 1.
        viewOption2 = createViewOption().also {
            addView(it)
        }

        viewProgress2 = ViewProgress(context).apply {
            layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            setRadius(10.toPx)
            setColor(
                ContextCompat.getColor(this.context, R.color.ms_colorWhite),
                ContextCompat.getColor(this.context, R.color.ms_color_progress_survey)
            )

            viewOption2?.addView(this)
        }

        // Option 2
        tvCountOption2 =
            AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content
                ), null, 0
            ).apply {
                id = ViewCompat.generateViewId()
                layoutParams = layoutParamsTvCount()

                viewOption2?.addView(this)
            }

        tvOption2 = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Content
            ), null, 0
        ).apply {
            layoutParams = layoutParamsTextOption().apply {
                rightToLeft = tvCountOption2!!.id
            }
            setPadding(
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage
            )
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END

            viewOption2?.addView(this)
        }

        // The button is child index 3 until bindSurvey inserts row 3 and the extra-options line
        // before it.
        btnSee = RoundedTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Content
            ), null, 0
        ).apply {
            layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 25.toPx
                }
            setPadding(
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage
            )
            textAlignment = TEXT_ALIGNMENT_CENTER
            setCorner(8.toPx)
            setBgColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
            setText(R.string.ms_see_vote)

            addView(this)
            // The card handles the click itself and checks the source view in onClick.
            setOnClickListener(this@ViewSurveyMessage)

            btnSee = this
        }
    }

    /**
     * These are the shared option-title params: centered vertically and pinned left by
     * horizontalBias 0. constrainedWidth lets WRAP_CONTENT shrink to the space between the
     * parent's left and the rightToLeft anchor the caller adds, and the single-line ellipsize then
     * cuts the overflow.
     */
    private fun layoutParamsTextOption(): ConstraintLayout.LayoutParams {
        return ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            horizontalBias = 0f
            constrainedWidth = true
        }
    }

    /**
     * The count sits vertically centered, 20.toPx in from the row's right edge.
     */
    private fun layoutParamsTvCount(): ConstraintLayout.LayoutParams {
        return ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            rightMargin = 20.toPx
        }
    }

    /**
     * Each row spans the card width and is set off from the view above by a top margin of the page
     * padding; callers add it at the index they need.
     */
    private fun createViewOption(): ConstraintLayout {
        return ConstraintLayout(context).apply {
            id = ViewCompat.generateViewId()
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = DimensionValue.paddingHorizontalPage
                }
        }
    }

    /**
     * animate is passed to every bindProgress call. With null options only the title and
     * currentSurvey change, and the rows keep the previous survey's contents. For example, five
     * options show rows 1 to 3 and an extra line with the count 2 (5 - 3); two options show rows 1
     * and 2 and hide row 3 and the extra line.
     */
    fun bindSurvey(survey: Survey, animate: Boolean = false) {
        currentSurvey = survey
        tvTitleSurvey?.text = survey.title

        if (survey.options != null) {
            if (survey.options!!.size > 3) {
                // Index 3 places the line right after row 2 while row 3 does not exist yet. In the
                // same call the row 3 block then inserts row 3 at index 3 and pushes this line to
                // 4, so it always ends up between row 3 and the button.
                if (tvOtherOption == null) {
                    tvOtherOption = AppCompatTextView(
                        ContextThemeWrapper(
                            context,
                            R.style.MSTextView_Content_Description_Small
                        ), null, 0
                    ).apply {
                        layoutParams =
                            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                                topMargin = DimensionValue.contentPadding
                                gravity = Gravity.LEFT
                            }

                        addView(this, if (viewOption3 != null) 4 else 3)
                    }
                }
                tvOtherOption?.visibility = VISIBLE

                tvOtherOption?.text =
                    context.getString(R.string.ms_count_other_option, survey.options!!.size - 3)
            } else {
                // With exactly three options the extra line is hidden.
                tvOtherOption?.visibility = GONE
            }

            // Option 3
            if (survey.options!!.size < 3) {
                // With fewer than three options, row 3 and the extra line are hidden if an earlier
                // bind created them; row 3 is never removed once added.
                tvOtherOption?.visibility = GONE
                viewOption3?.visibility = GONE
            } else {
                // The first survey with three or more options builds row 3 at child index 3, right
                // after row 2, with the same part order and constraints as the other rows.
                if (viewOption3 == null) {
                    viewOption3 = createViewOption().also {
                        addView(it, 3)
                    }

                    viewProgress3 = ViewProgress(context).apply {
                        layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        }
                        setRadius(10.toPx)
                        setColor(
                            ContextCompat.getColor(this.context, R.color.ms_colorWhite),
                            ContextCompat.getColor(
                                this.context,
                                R.color.ms_color_progress_survey
                            )
                        )

                        viewOption3?.addView(this)
                    }

                    tvCountOption3 =
                        AppCompatTextView(
                            ContextThemeWrapper(
                                context,
                                R.style.MSTextView_Content
                            ), null, 0
                        ).apply {
                            id = ViewCompat.generateViewId()
                            layoutParams = layoutParamsTvCount()

                            viewOption3?.addView(this)
                        }


                    AppCompatTextView(
                        ContextThemeWrapper(
                            context,
                            R.style.MSTextView_Content
                        )
                    ).apply {
                        id = ViewCompat.generateViewId()
                        layoutParams = layoutParamsTextOption().apply {
                            rightToLeft = tvCountOption3!!.id
                        }
                        setSingleLine()
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(
                            DimensionValue.paddingHorizontalPage,
                            DimensionValue.paddingHorizontalPage,
                            DimensionValue.paddingHorizontalPage,
                            DimensionValue.paddingHorizontalPage
                        )

                        viewOption3?.addView(this)
                    }.apply {
                        tvOption3 = this
                    }
                }

                viewOption3?.visibility = VISIBLE

                tvOption3?.text = survey.options?.get(2)?.title
                // A null count is treated as 0, which hides the count label below.
                val surCount = survey.options?.get(2)?.countSelectOption ?: 0

                // The percentage from getPercentSelectionOption is rounded to the nearest integer
                // for the bar, so 66.7 becomes 67 and 12.5 becomes 13.
                val selectionPercent = survey.getPercentSelectionOption(survey.options!![2])
                viewProgress3?.bindProgress(selectionPercent.roundToInt(), animate)

                // Zero votes hide the count. ConstraintLayout collapses a GONE widget to a point,
                // so the title's right anchor moves toward the row's edge and the title can use
                // that space.
                if (surCount > 0) {
                    tvCountOption3?.visibility = VISIBLE
                    tvCountOption3?.text = surCount.toString()
                } else {
                    tvCountOption3?.visibility = GONE
                }
            }

            // Option 1
            if (survey.options!!.size > 0) {
                // Row 1 is shown whenever there is at least one option and is hidden for an empty
                // list.
                viewOption1?.visibility = VISIBLE
                tvOption1?.text = survey.options?.get(0)?.title
                val surCount = survey.options?.get(0)?.countSelectOption ?: 0

                val selectionPercent = survey.getPercentSelectionOption(survey.options!![0])
                viewProgress1?.bindProgress(selectionPercent.roundToInt(), animate)

                if (surCount > 0) {
                    tvCountOption1?.visibility = VISIBLE
                    tvCountOption1?.text = surCount.toString()
                } else {
                    tvCountOption1?.visibility = GONE
                }
            } else {
                viewOption1?.visibility = GONE
            }

            // Option 2
            if (survey.options!!.size > 1) {
                // Row 2 needs a second option, so a survey with one option hides it.
                viewOption2?.visibility = VISIBLE
                val surCount = survey.options?.get(1)?.countSelectOption ?: 0

                tvOption2?.text = survey.options?.get(1)?.title
                val selectionPercent = survey.getPercentSelectionOption(survey.options!![1])
                viewProgress2?.bindProgress(selectionPercent.roundToInt(), animate)

                if (surCount > 0) {
                    tvCountOption2?.visibility = VISIBLE
                    tvCountOption2?.text = surCount.toString()
                } else {
                    tvCountOption2?.visibility = GONE
                }
            } else {
                viewOption2?.visibility = GONE
            }
        }
    }

    /**
     * Only the button's clicks are forwarded; a click from any other view is ignored.
     */
    override fun onClick(view: View?) {
        if (view == btnSee) {
            listener?.onClickSee(currentSurvey!!)
        }
    }

    /**
     * b - t is the height this pass gave the view. It is logged on every pass but sent to the
     * listener only on the first, so a listener assigned after the first layout never receives it.
     */
    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Report the height once, after the first layout pass
        val height = b - t
        Logger.d("onLayout: $height")
        if (!isEmitEventLayoutChange) {
            isEmitEventLayoutChange = true
            listener?.onLayoutChange(height)
        }
    }

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the events it
     * needs.
     */
    interface ViewSurveyListener {
        fun onClickSee(survey: Survey) {}

        fun onLayoutChange(height: Int) {}
    }
}
