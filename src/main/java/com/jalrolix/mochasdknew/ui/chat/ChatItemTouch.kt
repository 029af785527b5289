/*
 * Implements swipe-to-reply for chat message rows: sent-message rows swipe left, received-message
 * rows swipe right, and every other row cannot be swiped. getMovementFlags and onChildDraw record
 * the row being handled in currentViewHolder. onChildDraw moves the row a third as far as the
 * finger and slides a reply icon in from the edge. The RecyclerView touch listener fires
 * onSwipeToReply when the finger lifts with the row moved at least one icon width.
 * convertToAbsoluteDirection then returns 0 once, so the row springs back instead of being swiped
 * away.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveTextReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendImageReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendImageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendVideoReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendVideoViewHolder
import com.jalrolix.mochasdknew.util.Utils
import kotlin.math.abs
import kotlin.math.min
import timber.log.Timber

class ChatItemTouch constructor(private val context: Context, recyclerView: RecyclerView, private val conversation: Conversation, private var swipeCallback: Listener? = null) :
    ItemTouchHelper.Callback() {

    /**
     * Set by the touch listener on lift or cancel and cleared by convertToAbsoluteDirection, which
     * reads it once per release.
     */
    private var isCancelSwipe = false
    val icon: Drawable = ContextCompat.getDrawable(context, R.drawable.ms_ic_reply_normal)!!
    /**
     * The touch listener checks isInitialized because a touch can arrive before any row has been
     * asked for flags or drawn.
     */
    private lateinit var currentViewHolder: BaseMessageViewHolder
    val marginHasTime = Utils.convertDpToPx(R.dimen.ms_margin_contents_message, context)
    val marginGoneTime = Utils.convertDpToPx(R.dimen.ms_margin_between_message, context)

    init {
        // Returning false at the end passes every event on to the RecyclerView and
        // ItemTouchHelper, so this listener only observes touches.
        recyclerView.setOnTouchListener { _, event ->
            swipeCallback?.onTouch()

            // Releasing the finger after dragging past the icon width triggers a reply
            isCancelSwipe = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
            if (isCancelSwipe) {
                if (::currentViewHolder.isInitialized) {
                    currentViewHolder.let {
                        // translationX is the damped offset (dX / 3), and abs covers both
                        // directions; with a 48 px icon the finger must travel about 144 px.
                        if (abs(it.itemView.translationX.toInt()) >= icon.intrinsicWidth) {
                            // When the inner data is null, nothing is sent.
                            it.data?.data?.let { message -> swipeCallback?.onSwipeToReply(message as Message) }
                        }
                    }
                }
            }
            false
        }
    }

    /**
     * ItemTouchHelper asks for flags as a gesture starts, and that call also records the row as
     * currentViewHolder.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return when (viewHolder) {
            is SendTextViewHolder,
            is SendTextReplyViewHolder,
            is SendImageViewHolder,
            is SendImageReplyViewHolder,
            is SendVideoViewHolder,
            is SendVideoReplyViewHolder -> {
                currentViewHolder = viewHolder as BaseMessageViewHolder
                makeMovementFlags(0, ItemTouchHelper.LEFT)
            }

            is ReceiveTextViewHolder,
            is ReceiveTextReplyViewHolder,
            is ReceiveImageViewHolder,
            is ReceiveImageReplyViewHolder,
            is ReceiveVideoViewHolder,
            is ReceiveVideoReplyViewHolder -> {
                currentViewHolder = viewHolder as BaseMessageViewHolder
                makeMovementFlags(0, ItemTouchHelper.RIGHT)
            }

            else -> makeMovementFlags(0, 0)
        }
    }

    /**
     * No drag flags are ever given, so rows are never reordered.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    /**
     * Replies are sent from the touch listener, not here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        Timber.d("onSwiped")
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (viewHolder is BaseMessageViewHolder) {
            currentViewHolder = viewHolder
        }
        Timber.d("isCurrentlyActive = $isCurrentlyActive")
        Timber.d("dX = $dX")
        val viewItem = viewHolder.itemView
        Timber.d("current translate X = ${viewItem.translationX}")

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The offset is damped, so a finger at dX = -300 draws the row at -100.
            val x = dX / 3
            super.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive)
            if (x == 0f) {
                // Once the row is back at offset 0, it is rebound through the adapter.
                recyclerView.adapter?.notifyItemChanged(viewHolder.adapterPosition)
            }
            // The icon is drawn only while the finger is down and the row is displaced.
            if (dX != 0f && isCurrentlyActive) {
                drawIconReply(c, x)
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

    }

    /**
     * Returning 0 right after a lift or cancel leaves no allowed swipe direction, so the released
     * row animates back. The flag is cleared so the next gesture resolves normally.
     */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (isCancelSwipe) {
            isCancelSwipe = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)

    }

    /**
     * Both methods have empty default bodies, so implementers override only what they need.
     */
    interface Listener {
        fun onSwipeToReply(message: Message) {}
        fun onTouch() {}
    }


    private fun drawIconReply(c: Canvas, dX: Float) {
        val viewHolder = currentViewHolder
        // Centres the icon vertically in the row, shifted down by marginGoneTime.
        val top = viewHolder.itemView.top + (viewHolder.itemView.height - icon.intrinsicHeight) / 2 + marginGoneTime
        val bottom = top + icon.intrinsicHeight

        val right: Int
        val left: Int
        if (dX <= 0) {
            // Icon slides in from the right edge, capped at icon width plus marginHasTime. With
            // width 1080, icon 48 and margin 16: x = -30 gives left 1050, and x = -200 gives left
            // 1016.
            left = viewHolder.itemView.width - min(abs(dX.toInt()), icon.intrinsicWidth + marginHasTime)
            right = left + icon.intrinsicHeight
        } else {
            // Icon starts fully off-screen at -iconWidth and slides right. With icon 48 and margin
            // 16: x = 30 gives left -18, and any x at or past 64 gives left 16.
            left = 0 - icon.intrinsicWidth + min(dX.toInt(), icon.intrinsicWidth + marginHasTime)
            right = left + icon.intrinsicHeight
        }
        icon.setBounds(left, top, right, bottom)
        icon.draw(c)

    }

}
