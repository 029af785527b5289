package com.jalrolix.mochasdknew.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet behaviour whose dragging can be switched off, e.g. while the grid inside the
 * sheet can still scroll; the sheet then moves only through setState.
 */
class BottomSheetControlManagerDraggable<V : View> : BottomSheetBehavior<V> {
    private var canDrag = true

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setCanDrag(canDrag: Boolean) {
        this.canDrag = canDrag
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return canDrag && super.onInterceptTouchEvent(parent, child, event)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return canDrag && super.onTouchEvent(parent, child, event)
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return canDrag && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
    }

    companion object {
        /**
         * The behaviour of a direct child of a CoordinatorLayout; it is installed on the view
         * when the view has none of this kind yet.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): BottomSheetControlManagerDraggable<V> {
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            (params.behavior as? BottomSheetControlManagerDraggable<V>)?.let { return it }
            val behavior = BottomSheetControlManagerDraggable<V>()
            params.behavior = behavior
            view.layoutParams = params
            return behavior
        }
    }
}
