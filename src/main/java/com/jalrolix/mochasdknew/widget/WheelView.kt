/*
 * Scrolls a column of fixed-height text rows, padded above and below by offset blank rows, so any
 * item can scroll into the middle band between two drawn lines. setItems and setOffset rebuild the
 * column. onScrollChanged derives selectedIndex from the scroll position and recolours the rows. A
 * finger release or a fling posts a smooth scroll that snaps the selected row into the band.
 * selectedIndex is the state shared by selectedItem, setSeletion, rebuild and onScrollChanged.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.MenuItem

/**
 * A vertical picker: the rows scroll and snap so one row sits between the two lines in the
 * middle; that row is selectedItem. offset is how many rows show above and below it.
 */
class WheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {
    private val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val items = ArrayList<MenuItem>()
    /**
     * With the default of 1, three rows are visible: one above the band, the selected row, and one
     * below.
     */
    private var offset = 1
    private var selectedIndex = 0
    private val itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics).toInt()
    private val colorSelected = ContextCompat.getColor(context, R.color.ms_colorTextMain)
    private val colorNormal = ContextCompat.getColor(context, R.color.ms_colorIconNormal)
    private val linePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.ms_color_divider)
        strokeWidth = resources.displayMetrics.density
    }

    val selectedItem: MenuItem?
        get() = items.getOrNull(selectedIndex)

    init {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(container)
        setWillNotDraw(false)
    }

    fun setItems(list: List<MenuItem>) {
        items.clear()
        items.addAll(list)
        rebuild()
    }

    fun setOffset(offset: Int) {
        this.offset = offset.coerceAtLeast(0)
        rebuild()
    }

    /**
     * Selects the row at this index (out of range indexes are clamped) and scrolls to it.
     */
    fun setSeletion(index: Int) {
        if (items.isEmpty()) return
        selectedIndex = index.coerceIn(0, items.size - 1)
        refreshColors()
        // The scroll is posted so it runs on a later pass, after the column has been laid out; row
        // N sits at scrollY N*itemHeight.
        post { scrollTo(0, selectedIndex * itemHeight) }
    }

    private fun rebuild() {
        container.removeAllViews()
        // The blank rows let the first and last items reach the middle band. With offset 1, item 0
        // is child 1 and is centred at scrollY 0.
        repeat(offset) { container.addView(row(null)) }
        items.forEach { container.addView(row(it)) }
        repeat(offset) { container.addView(row(null)) }
        // layoutParams is null until the view has been added to a parent; before that, onMeasure
        // alone sets the height.
        layoutParams?.let {
            it.height = itemHeight * (offset * 2 + 1)
            layoutParams = it
        }
        // Pulls a stale index back into range after the list shrinks. An empty list gives 0, which
        // selectedItem turns into null through getOrNull.
        selectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        refreshColors()
    }

    private fun row(item: MenuItem?): AppCompatTextView {
        return AppCompatTextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            if (item != null) {
                text = item.titleString ?: if (item.idTitle > 0) context.getString(item.idTitle) else ""
            }
        }
    }

    private fun refreshColors() {
        // Item i is child i + offset, because offset blank rows come first.
        for (i in 0 until items.size) {
            (container.getChildAt(i + offset) as? AppCompatTextView)
                ?.setTextColor(if (i == selectedIndex) colorSelected else colorNormal)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = itemHeight * (offset * 2 + 1)
        // The height is forced to 2*offset+1 rows whatever the parent offers; offset 2 gives five
        // rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Rounds to the nearest row. With itemHeight 132 px and t = 200, (200 + 66) / 132 = 2, so
        // item 2 is selected. The range is clamped, so overscroll past either end never picks a
        // blank row.
        val index = ((t + itemHeight / 2) / itemHeight).coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (index != selectedIndex) {
            selectedIndex = index
            refreshColors()
        }
    }

    override fun fling(velocityY: Int) {
        // A slower fling, so the wheel does not run past the rows.
        super.fling(velocityY / 3)
        // Snaps to whatever selectedIndex holds 300 ms later, by which time the slowed fling has
        // been updating it through onScrollChanged.
        postDelayed({ snap() }, 300)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val handled = super.onTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            // Runs after every release, including a release that starts a fling; fling then posts
            // its own later snap.
            postDelayed({ snap() }, 100)
        }
        return handled
    }

    private fun snap() {
        smoothScrollTo(0, selectedIndex * itemHeight)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Canvas coordinates scroll with the content, so adding scrollY keeps both lines fixed on
        // screen around the band, which starts offset rows below the top.
        val top = (scrollY + offset * itemHeight).toFloat()
        canvas.drawLine(0f, top, width.toFloat(), top, linePaint)
        canvas.drawLine(0f, top + itemHeight, width.toFloat(), top + itemHeight, linePaint)
    }
}
