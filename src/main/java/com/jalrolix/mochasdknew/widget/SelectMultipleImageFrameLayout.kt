/*
 * Implements a draggable bottom sheet of selectable images that sits inside a RelativeLayout and
 * moves by animating its own y between three rest points: heightParent (hidden), heightParent -
 * heightCollapse (collapsed) and 0 (expanded). onInterceptTouchEvent uses the swipe direction and
 * the grid's scroll limits to decide whether a gesture drags the sheet, onTouchEvent makes the
 * sheet follow the finger and snaps it on release, and slideToY maps the final y back to a state
 * and reports it to SelectImageDelegate. heightParent must be set before add or show, and
 * bindListAlbum must build the album header before the sheet rises above the collapsed line, since
 * the animation callbacks read the header's heights. An album list can slide over the grid, and
 * handleFileSelect keeps 1-based selection numbers without gaps.
 */
package com.jalrolix.mochasdknew.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.Visibility
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.ui.chat.adapter.AlbumAdapter
import com.jalrolix.mochasdknew.ui.chat.adapter.ImageSelectAdapter
import com.jalrolix.mochasdknew.ui.chat.viewholder.ImageSelectViewHolder
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import kotlin.math.roundToInt

/**
 * Acts as its own click listener for the cancel button and the album list.
 */
class SelectMultipleImageFrameLayout : ConstraintLayout, View.OnClickListener {
    private var currentState = 0 // 0: hide // 1: collapse // 2: expanded // 3: dragging
    /**
     * Height of the parent area in pixels, set by the owner; every rest position is derived from
     * it, so it must be set before add, show, collapse or hide are called.
     */
    var heightParent = 0f
    /**
     * Visible height when collapsed, set by add or show; the collapsed y is heightParent -
     * heightCollapse, so 1000 and 400 give y = 600.
     */
    private var heightCollapse = 0f
    /**
     * Files selected so far, in the order they were picked; the list is created on the first
     * selection.
     */
    private var listFileMediaSelected: ArrayList<FileMedia>? = null
    private var listAlbum: List<Album>? = null
    private lateinit var imageAdapter: ImageSelectAdapter
    private lateinit var albumAdapter: AlbumAdapter
    private lateinit var recyclerViewImage: RecyclerView
    private lateinit var viewTopRoot: ConstraintLayout
    private lateinit var tvAlbum: AppCompatTextView
    private lateinit var layoutSwitchAlbum: LinearLayout
    private lateinit var tvSwitchAlbum: AppCompatTextView
    private lateinit var icSwitchAlbum: AppCompatImageView
    private lateinit var rvAlbum: RecyclerView
    private lateinit var tvClose: AppCompatTextView
    /**
     * Created lazily by showLoading and reused after that.
     */
    private var viewLoading: ProgressBar? = null
    var selectImageDelegate: SelectImageDelegate? = null

    private var dx = 0f
    /**
     * Offset from the touch's raw y to this view's y, taken on ACTION_DOWN so that rawY + dy keeps
     * the finger on the same point of the sheet; a sheet at y 600 touched at rawY 650 gives dy
     * -50, and moving the finger to rawY 500 puts the sheet at 450.
     */
    private var dy = 0f
    private var oldEventDy = 0f
    /**
     * Sheet y from the previous move step; it is compared with the new y to find the drag
     * direction.
     */
    private var oldMovementDy = -0f

    private var startY = 0f
    /**
     * Change made by the last move step, positive when the sheet moved up; ACTION_UP uses its sign
     * to choose between expanding and collapsing.
     */
    private var offsetDy = 0f
    private var offsetEventDy = 0f
    private var offsetEventRawDy = 0f

    private var isSlideUp = false
    /**
     * True while a gesture should drag the sheet instead of scrolling the grid; it is set on a
     * touch down near the top or by onInterceptTouchEvent, and cleared on up and cancel.
     */
    private var isDragMode = false

    /**
     * Values stored in currentState and passed to SelectImageDelegate.onStateSelectImageChange.
     */
    companion object {
        const val STATE_HIDDEN = 0
        const val STATE_COLLAPSE = 1
        const val STATE_EXPANDED = 2
        const val STATE_DRAGGING = 3
    }

    /**
     * Builds the image grid and gives the sheet a white background and an elevation; isClickable
     * makes super.onTouchEvent consume touches, so they do not fall through to views behind the
     * sheet.
     */
    constructor(context: Context) : super(context) {
        initAllViewChildren()
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        ViewCompat.setElevation(this, 10f)
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The grid fills the sheet with three columns. Its elevation of 3 draws it above the header,
     * which has no elevation until the sheet is fully expanded, so the header shows only as
     * animate and slideToY push the grid down with a top margin.
     */
    private fun initAllViewChildren() {
        recyclerViewImage = RecyclerView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.topToTop = LayoutParams.PARENT_ID
        layoutParams.bottomToBottom = LayoutParams.PARENT_ID
        recyclerViewImage.layoutParams = layoutParams
        recyclerViewImage.background = ContextCompat.getDrawable(context, R.color.ms_colorWhite)
        ViewCompat.setElevation(recyclerViewImage, 3f)
        addView(recyclerViewImage)
        imageAdapter = ImageSelectAdapter()
        recyclerViewImage.layoutManager = CustomGridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
        recyclerViewImage.adapter = imageAdapter
        recyclerViewImage.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
    }

    /**
     * Builds the header strip pinned to the top: the album title, a tappable row that opens the
     * album list, and a cancel button. Ids are set because sibling constraints and onClick refer
     * to them.
     */
    private fun addViewAlbum() {
        val layoutParamsRoot = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsRoot.topToTop = LayoutParams.PARENT_ID

        viewTopRoot = ConstraintLayout(context)
        viewTopRoot.background = ContextCompat.getDrawable(viewTopRoot.context, R.color.ms_colorWhite)
        viewTopRoot.id = R.id.ms_viewTopRoot
        viewTopRoot.layoutParams = layoutParamsRoot
        addView(viewTopRoot)

        //title
        val layoutParamsTitle = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsTitle.constrainedWidth = true
        layoutParamsTitle.leftToLeft = LayoutParams.PARENT_ID
        layoutParamsTitle.rightToRight = LayoutParams.PARENT_ID
        layoutParamsTitle.topToTop = LayoutParams.PARENT_ID
        layoutParamsTitle.setMargins(Utils.dpToPx(20f, context), Utils.dpToPx(10f, context), Utils.dpToPx(20f, context), 0)

        tvAlbum = AppCompatTextView(ContextThemeWrapper(context, R.style.TextAppearance_AppCompat_Title_Inverse))
        tvAlbum.id = R.id.ms_tvAlbum
        tvAlbum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvAlbum.setTextColor(ContextCompat.getColor(tvAlbum.context, android.R.color.black))
        tvAlbum.layoutParams = layoutParamsTitle

        //album - current album
        val layoutParamsAlbum = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Places the switch row under the title, which is why the title needs its id before this
        // line.
        layoutParamsAlbum.topToBottom = tvAlbum.id
        layoutParamsAlbum.leftToLeft = LayoutParams.PARENT_ID
        layoutParamsAlbum.rightToRight = LayoutParams.PARENT_ID
        layoutParamsAlbum.constrainedWidth = true
        layoutParamsAlbum.setMargins(
            Utils.dpToPx(5f, context),
            Utils.dpToPx(5f, context),
            Utils.dpToPx(5f, context),
            Utils.dpToPx(5f, context)
        )

        layoutSwitchAlbum = LinearLayout(context)
        layoutSwitchAlbum.id = R.id.ms_layoutSwitchAlbum
        layoutSwitchAlbum.setPadding(
            Utils.dpToPx(5f, layoutSwitchAlbum.context),
            Utils.dpToPx(5f, layoutSwitchAlbum.context),
            Utils.dpToPx(5f, layoutSwitchAlbum.context),
            Utils.dpToPx(5f, layoutSwitchAlbum.context)
        )
        layoutSwitchAlbum.addRipple()
        layoutSwitchAlbum.isClickable = true
        layoutSwitchAlbum.layoutParams = layoutParamsAlbum
        // This row has its own listener, so a tap toggles the album list directly.
        layoutSwitchAlbum.setOnClickListener { toggleShowAlbum() }

        val layoutParamsTvSwitchAlbum = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsTvSwitchAlbum.setMargins(0, 0, Utils.dpToPx(5f, context), 0)
        tvSwitchAlbum = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView))
        tvSwitchAlbum.id = R.id.ms_tvSwitchAlbum
        tvSwitchAlbum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvSwitchAlbum.setTextColor(ContextCompat.getColor(tvSwitchAlbum.context, android.R.color.black))
        tvSwitchAlbum.text = tvSwitchAlbum.context.getString(R.string.ms_tap_to_change_album)
        tvSwitchAlbum.layoutParams = layoutParamsTvSwitchAlbum

        val layoutParamsIcSwitchAlbum = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsIcSwitchAlbum.setMargins(Utils.dpToPx(5f, context), 0, Utils.dpToPx(5f, context), 0)
        icSwitchAlbum = AppCompatImageView(context)
        icSwitchAlbum.layoutParams = layoutParamsIcSwitchAlbum

        layoutSwitchAlbum.addView(tvSwitchAlbum)
        layoutSwitchAlbum.addView(icSwitchAlbum)

        //close button
        val layoutParamsClose = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Spans the title and the switch row vertically and aligns with the right edge.
        layoutParamsClose.rightToRight = LayoutParams.PARENT_ID
        layoutParamsClose.topToTop = tvAlbum.id
        layoutParamsClose.bottomToBottom = layoutSwitchAlbum.id
        layoutParamsClose.setMargins(0, 0, Utils.dpToPx(5f, context), 0)
        tvClose = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView))
        tvClose.text = tvClose.context.getString(R.string.ms_cancel)
        tvClose.id = R.id.ms_tvCancelSelectImage
        tvClose.setTextColor(ContextCompat.getColor(tvClose.context, android.R.color.black))
        tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvClose.layoutParams = layoutParamsClose
        // Routes the cancel tap through onClick, which hides the sheet.
        tvClose.setOnClickListener(this)
        tvClose.setPadding(
            Utils.dpToPx(5f, tvClose.context),
            Utils.dpToPx(5f, tvClose.context),
            Utils.dpToPx(5f, tvClose.context),
            Utils.dpToPx(5f, tvClose.context)
        )
        tvClose.addRipple()

        viewTopRoot.addView(tvAlbum)
        viewTopRoot.addView(layoutSwitchAlbum)
        viewTopRoot.addView(tvClose)
    }

    /**
     * Builds the header on the first call only. An empty list keeps the previous title; otherwise
     * the title shows the first album's name. The list is kept so toggleShowAlbum can hand it to
     * the album adapter.
     */
    fun bindListAlbum(albums: List<Album>) {
        if (!::tvAlbum.isInitialized) {
            addViewAlbum()
        }
        listAlbum = albums
        if (listAlbum!!.isNotEmpty()) {
            imageAdapter.notifyDataSetChanged()
            tvAlbum.text = listAlbum!![0].name
        }
    }

    /**
     * Adds the spinner once and then only toggles its visibility; hiding before the spinner exists
     * does nothing.
     */
    fun showLoading(show: Boolean) {
        if (show) {
            if (viewLoading == null) {
                val paramsProgress = LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
                )
                paramsProgress.topToTop = LayoutParams.PARENT_ID
                paramsProgress.leftToLeft = LayoutParams.PARENT_ID
                paramsProgress.rightToRight = LayoutParams.PARENT_ID
                // Centres the 40dp spinner in the collapsed visible area: with heightCollapse 600
                // and 40dp = 80 px, the top margin is 300 - 40 = 260. The margin is computed once,
                // when the spinner is created.
                paramsProgress.setMargins(
                    0, ((heightCollapse / 2).toInt() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt() / 2),
                    0, 0
                )
                viewLoading = ProgressBar(context)
                viewLoading!!.isIndeterminate = true
                viewLoading!!.layoutParams = paramsProgress
                ViewCompat.setElevation(viewLoading!!, 3f)
                addView(viewLoading)
            }
            viewLoading!!.visibility = View.VISIBLE
        } else {
            if (viewLoading != null) viewLoading!!.visibility = View.GONE
        }
    }

    /**
     * Handles back in priority order: close the album list, otherwise step from expanded to
     * collapsed, otherwise from collapsed to hidden. It returns false when the sheet is hidden or
     * mid-drag, which leaves back handling to the caller.
     */
    fun onBackPress(): Boolean {
        if (::rvAlbum.isInitialized && rvAlbum.visibility == View.VISIBLE) {
            toggleShowAlbum()
            return true
        }
        if (currentState == STATE_EXPANDED) {
            collapse()
            return true
        } else if (currentState == STATE_COLLAPSE) {
            hide()
            return true
        }
        return false
    }

    /**
     * Builds the album list on first use. It runs from below the header to the bottom, its height
     * of 0 lets the constraints size it, and its elevation of 4 lets it cover the grid.
     */
    private fun toggleShowAlbum() {
        if (!::rvAlbum.isInitialized) {
            val layoutRvParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            layoutRvParams.topToBottom = R.id.ms_viewTopRoot
            layoutRvParams.bottomToBottom = LayoutParams.PARENT_ID
            layoutRvParams.setMargins(0, 0, 0, 0)
            rvAlbum = RecyclerView(context)
            rvAlbum.visibility = View.GONE
            rvAlbum.id = R.id.ms_rvAlbum
            rvAlbum.background = ContextCompat.getDrawable(rvAlbum.context, R.color.ms_colorWhite)
            rvAlbum.layoutManager = CustomLinearLayoutManager(rvAlbum.context, LinearLayoutManager.VERTICAL, false)
            rvAlbum.layoutParams = layoutRvParams
            ViewCompat.setElevation(rvAlbum, 4f)
            rvAlbum.setOnClickListener(this)
            addView(rvAlbum)
            albumAdapter = AlbumAdapter()
            rvAlbum.adapter = albumAdapter
        }

        val slide = Slide()
        slide.duration = 150
        slide.interpolator = DecelerateInterpolator()
        slide.addTarget(rvAlbum)
        slide.slideEdge = Gravity.BOTTOM
        // beginDelayedTransition must run before the visibility change so the slide captures that
        // change; the list is refreshed from listAlbum each time it opens.
        if (rvAlbum.visibility == View.VISIBLE) {
            slide.mode = androidx.transition.Visibility.MODE_OUT
            TransitionManager.beginDelayedTransition(this, slide)
            rvAlbum.visibility = View.GONE
        } else {
            slide.mode = androidx.transition.Visibility.MODE_IN
            albumAdapter.submitList(listAlbum)
            TransitionManager.beginDelayedTransition(this, slide)
            rvAlbum.visibility = View.VISIBLE
        }
    }

    /**
     * Moves the sheet with the finger and snaps it on release; gestures arrive here either
     * directly or after onInterceptTouchEvent claims them.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> if (ev.pointerCount == 1) {
                dx = this.x - ev.rawX
                dy = this.y - ev.rawY
                startY = ev.y
                // A touch within the top 100 px of the sheet, the header area, marks the gesture
                // as a drag.
                if (startY < 100) {
                    isDragMode = true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val newDy = ev.rawY + dy
                isSlideUp = newDy - oldMovementDy < 0f

                offsetEventDy = oldMovementDy - newDy
                currentState = STATE_DRAGGING
                offsetDy = oldMovementDy - newDy
                // Clamps the sheet at the top and places it exactly at 0, so the equality checks
                // in onInterceptTouchEvent match.
                if (newDy <= 0) {
                    y = 0f
                    return false
                }
                // Clamps the sheet at the collapsed line; a drag cannot move it lower, only
                // slideToY through hide can.
                if (newDy >= heightParent - heightCollapse) {
                    y = heightParent - heightCollapse
                    return false
                }
                // Keeps ancestors from taking the rest of the gesture.
                parent.requestDisallowInterceptTouchEvent(true)
                // A zero-duration animate lets the sheet follow the finger without lag.
                animate(newDy)
                oldMovementDy = newDy
                oldEventDy = ev.y
                return isDragMode
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                val isDrag = isDragMode
                isDragMode = false
                // When released above the collapsed line, the sheet expands if the last move went
                // up or stood still (offsetDy >= 0) and collapses otherwise; a final step from 420
                // to 400 gives offsetDy 20, so it expands. When released at the line after a drag,
                // it settles there.
                if (y < heightParent - heightCollapse) {
                    if (offsetDy >= 0) {
                        slideToY(0f, 100)
                    } else {
                        slideToY(heightParent - heightCollapse, 100)
                    }
                } else if (currentState == STATE_DRAGGING) {
                    slideToY(heightParent - heightCollapse, 100)
                }
                // Consumes the up event only if the gesture was a drag.
                return isDrag
            }
            MotionEvent.ACTION_CANCEL -> {
                isDragMode = false
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Decides whether to take the gesture away from the grid. A swipe counts once the finger has
     * moved more than 10 px from where it went down.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (ev.pointerCount == 1) {
                    dx = this.x - ev.rawX
                    dy = this.y - ev.rawY
                    startY = ev.y
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val isSwipeUp = startY - ev.y > 10
                val isSwipeDown = startY - ev.y < -10

                // While the album list is open, move events are left to the children.
                if (::rvAlbum.isInitialized && rvAlbum.visibility == View.VISIBLE) {
                    return false
                }
                // The float equality holds because the sheet rests exactly at its targets after
                // slideToY or after the clamps in onTouchEvent.
                if (this.y == heightParent - heightCollapse && isSwipeUp) {
                    // move up for expand and collapse
                    return true
                } else if (this.y == heightParent - heightCollapse) {
                    if (!recyclerViewImage.canScrollVertically(1)) {
                        isDragMode = isSwipeUp
                    }
                }

                // At a rest point with the grid already scrolled to its top, a downward swipe
                // drags the sheet down instead of scrolling the grid.
                if (this.y == 0f || this.y == heightParent - heightCollapse) {
                    if (!recyclerViewImage.canScrollVertically(-1)) {
                        isDragMode = isSwipeDown
                    }
                }
                return isDragMode
            }
            MotionEvent.ACTION_CANCEL -> isDragMode = false
            MotionEvent.ACTION_UP -> return if (isDragMode) {
                true
            } else {
                false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Attaches the sheet to the parent, starts it just below the visible area at heightParent, and
     * then slides it up to the collapsed line; heightParent must be set first.
     */
    fun add(heightCollapse: Float, viewParent: RelativeLayout) {
        this.heightCollapse = heightCollapse
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewParent.addView(this)
        y = heightParent
        collapse()
    }

    /**
     * Works like collapse with a new height; the delegate hears the collapsed state from collapse,
     * again from here, and once more when the slide ends.
     */
    fun show(heightCollapse: Float) {
        this.heightCollapse = heightCollapse
        collapse()
        if (selectImageDelegate != null) {
            selectImageDelegate!!.onStateSelectImageChange(currentState)
        }
    }

    /**
     * Sets the state at once, before the slide finishes; the end listener in slideToY then reports
     * the state that matches the final y.
     */
    fun collapse() {
        slideToY(heightParent - heightCollapse)
        currentState = STATE_COLLAPSE
        if (selectImageDelegate != null) {
            selectImageDelegate!!.onStateSelectImageChange(STATE_COLLAPSE)
        }
    }

    fun hide() {
        slideToY(heightParent)
        currentState = STATE_HIDDEN
        if (selectImageDelegate != null) {
            selectImageDelegate!!.onStateSelectImageChange(STATE_HIDDEN)
        }
    }

    /**
     * Unlike collapse and hide, this tells the delegate only when the slide ends.
     */
    fun expand() {
        slideToY(0f)
        currentState = STATE_EXPANDED
    }

    val state: Int
        get() = currentState

    /**
     * The grid's top margin at full expansion, equal to the header heights plus 15dp. Zero means
     * it has not been measured yet, so it is computed on the first frame above the collapsed line
     * and then cached.
     */
    private var marginTopRecyclerView = 0

    /**
     * Moves the sheet during a drag and reports each frame the same way slideToY does. Clearing
     * the listener matters because a view's property animator keeps its listener across animate()
     * calls; otherwise the end handler from slideToY would remap the state on every drag step.
     */
    private fun animate(newY: Float, delay: Long = 0) {
        this.animate().y(newY)
            .setInterpolator(if (delay > 0) DecelerateInterpolator() else null)
            .setDuration(delay)
            .setListener(null)
            .setUpdateListener { valueAnimator: ValueAnimator? ->
                selectImageDelegate?.onSlideSelectImage((heightParent - heightCollapse - y).roundToInt())
                // Above the collapsed line, the grid's top margin grows in proportion to how far
                // the sheet has risen, which reveals the header: with a margin of 150 and a
                // collapsed line at 600, y 300 gives 150 * (1 - 300/600) = 75.
                if (heightParent - heightCollapse - y > 0) {
                    if (marginTopRecyclerView == 0) marginTopRecyclerView =
                        tvAlbum.height + layoutSwitchAlbum.height + Utils.dpToPx(15f, context)
                    val marginTop = marginTopRecyclerView * (1 - y / (heightParent - heightCollapse))
                    // The header gets an elevation only when the sheet is fully expanded.
                    if (y == 0f) ViewCompat.setElevation(viewTopRoot, 2f) else ViewCompat.setElevation(viewTopRoot, 0f)
                    val layoutParams = recyclerViewImage.layoutParams as LayoutParams
                    layoutParams.setMargins(0, marginTop.toInt(), 0, 0)
                    recyclerViewImage.layoutParams = layoutParams
                }
            }
            .start()
    }

    /**
     * Animates to a rest point, taking 200 ms by default and 100 ms after a release. Each frame
     * reports the collapsed line minus y to onSlideSelectImage, so a collapsed line at 600 and y
     * 450 give 150, and the value is negative below the line.
     */
    private fun slideToY(newY: Float, delay: Long = 200) {
        this.animate().y(newY)
            .setInterpolator(if (delay > 0) DecelerateInterpolator() else null)
            .setDuration(delay)
            .setUpdateListener { valueAnimator: ValueAnimator? ->
                selectImageDelegate?.onSlideSelectImage((heightParent - heightCollapse - y).roundToInt())
                if (heightParent - heightCollapse - y > 0) {
                    if (marginTopRecyclerView == 0) marginTopRecyclerView =
                        tvAlbum.height + layoutSwitchAlbum.height + Utils.dpToPx(15f, context)
                    val marginTop = marginTopRecyclerView * (1 - y / (heightParent - heightCollapse))
                    if (y == 0f) ViewCompat.setElevation(viewTopRoot, 4f) else ViewCompat.setElevation(viewTopRoot, 0f)
                    val layoutParams = recyclerViewImage.layoutParams as LayoutParams
                    layoutParams.setMargins(0, marginTop.toInt(), 0, 0)
                    recyclerViewImage.layoutParams = layoutParams
                }
            }
            .setListener(object : AnimatorListenerAdapter() {
                // Maps the final y back to a state; a y that is off every rest point leaves the
                // state unchanged. The delegate is told even when the state did not change.
                override fun onAnimationEnd(animator: Animator) {
                    if (y == heightParent) {
                        currentState = STATE_HIDDEN
                    } else if (y == heightParent - heightCollapse) {
                        currentState = STATE_COLLAPSE
                    } else if (y == 0f) {
                        currentState = STATE_EXPANDED
                    }
                    selectImageDelegate?.onStateSelectImageChange(currentState)
                }
            })
            .start()
    }

    /**
     * Dispatches by view id; the cancel button hides the sheet.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.ms_layoutSwitchAlbum) {
            toggleShowAlbum()
        } else if (id == R.id.ms_tvCancelSelectImage) {
            hide()
        } else if (id == R.id.ms_tvAlbum) {
            toggleShowAlbum()
        }
    }

    private fun resetTouchBehaviors(isResetAll: Boolean) {
    }

    /**
     * Toggles a file's selection and ignores files that failed to load. Selection numbers are
     * 1-based and kept without gaps: with A=1, B=2 and C=3, deselecting B removes it and lowers C
     * to 2.
     */
    private fun handleFileSelect(mediaFile: FileMedia) {
        if (mediaFile.isLoadFailure) {
            return
        }

        if (listFileMediaSelected == null) {
            listFileMediaSelected = ArrayList()
        }
        mediaFile.isSelect = !mediaFile.isSelect
        if (listFileMediaSelected != null) {
            if (mediaFile.isSelect) {
                listFileMediaSelected!!.add(mediaFile)
                // The number equals the list size after adding, so it is the next free number.
                mediaFile.indexSelect = listFileMediaSelected!!.size
            } else {
                listFileMediaSelected!!.remove(mediaFile)
                var i = 0
                val l = listFileMediaSelected!!.size
                while (i < l) {
                    if (listFileMediaSelected!![i].indexSelect > mediaFile.indexSelect) {
                        listFileMediaSelected!![i].indexSelect = listFileMediaSelected!![i].indexSelect - 1
                    }
                    i++
                }
            }
        }
        // Only the visible cells are redrawn.
        updateSelectChange()
    }

    /**
     * Refreshes the selection marks in visible cells. With an empty grid both positions are -1,
     * the lookup returns null and nothing happens.
     */
    private fun updateSelectChange() {
        val layoutManager = recyclerViewImage.layoutManager as GridLayoutManager?
        val start = layoutManager!!.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        for (i in start..end) {
            val holder = recyclerViewImage.findViewHolderForAdapterPosition(i)
            if (holder != null) {
                (holder as ImageSelectViewHolder).updateSelectChange()
            }
        }
    }

    /**
     * Callbacks for the sheet's owner: slide progress in pixels above the collapsed line, and
     * state changes that use the companion constants.
     */
    interface SelectImageDelegate {
        fun onSlideSelectImage(change: Int)
        fun onStateSelectImageChange(state: Int)
        fun closeSelectImage()
        fun onSendImage()
    }
}
