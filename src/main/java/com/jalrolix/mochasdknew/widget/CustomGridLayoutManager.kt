package com.jalrolix.mochasdknew.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * The grid counterpart of CustomLinearLayoutManager: an inconsistent adapter state during layout
 * is logged instead of crashing, and predictive animations are off.
 */
class CustomGridLayoutManager : GridLayoutManager {
    constructor(context: Context, spanCount: Int) : super(context, spanCount)

    constructor(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
            super(context, spanCount, orientation, reverseLayout)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e, "RecyclerView inconsistency")
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
