package com.jalrolix.mochasdknew.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Watches taps on the message list: a single tap that lands on no row (the empty space around
 * the messages) is reported as onClickOutSideItem, e.g. to hide the keyboard. Touches are never
 * consumed.
 */
class RecyclerViewMessageOnTouch(context: Context, private val delegate: OnTouchDelegate?) :
    RecyclerView.OnItemTouchListener {

    interface OnTouchDelegate {
        fun onClickOutSideItem()
    }

    private var recyclerView: RecyclerView? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val rv = recyclerView ?: return false
            if (rv.findChildViewUnder(e.x, e.y) == null) {
                delegate?.onClickOutSideItem()
            }
            return false
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        recyclerView = rv
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
