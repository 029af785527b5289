package com.jalrolix.mochasdknew.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * A LinearLayoutManager for lists whose adapters change from several places at once (message and
 * conversation lists): an inconsistent adapter state during layout is logged instead of crashing
 * the screen, and predictive animations, which need a consistent pre-layout, are off.
 */
class CustomLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e, "RecyclerView inconsistency")
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
