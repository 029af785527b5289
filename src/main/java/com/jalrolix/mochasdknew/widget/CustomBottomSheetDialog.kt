package com.jalrolix.mochasdknew.widget

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet dialog whose sheet can be locked so it cannot be dragged (or dragged closed).
 */
class CustomBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {

    fun setLockDragging(lock: Boolean) {
        behavior.isDraggable = !lock
    }
}
