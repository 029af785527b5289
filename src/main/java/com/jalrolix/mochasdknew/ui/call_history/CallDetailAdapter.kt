/*
 * Every row is built in code with no layout file. onCreateViewHolder makes a padded
 * ConstraintLayout, and the view holder adds a label pinned to the left and a time pinned to the
 * right. Items are typed Any, and onBindViewHolder passes only CallHistory items on to bindCall,
 * so any other item gets the base adapter's binding alone.
 */
package com.jalrolix.mochasdknew.ui.call_history

import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.CallHistory
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.util.Utils

/**
 * The calls with one number on the call-history detail screen: the newest call first, then the
 * older ones. Each row shows the kind of call (icon and label, as in the call-history list), its
 * time and, for a connected call, its duration.
 */
class CallDetailAdapter : BaseAdapter<Any, CallDetailAdapter.CallDetailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallDetailViewHolder {
        // The row gets 16 dp at the sides and half that above and below. For example, at a density
        // where 16 dp is 48 px, that is 48 px at the sides and 24 px at the top and bottom.
        val padding = Utils.dpToPx(16f, parent.context)
        val view = ConstraintLayout(parent.context).apply {
            // The row fills the list's width, so the time text pinned to the right edge lines up
            // on every row.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        return CallDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: CallDetailViewHolder, position: Int) {
        // The base binding runs first, then the call fields are written over it.
        super.onBindViewHolder(holder, position)
        (items?.getOrNull(position) as? CallHistory)?.let { holder.bindCall(it) }
    }

    class CallDetailViewHolder(rootView: ConstraintLayout) : BaseViewHolder<Any>(rootView) {
        /**
         * The view is made in code, so it takes its look from the MSTextView_Content_Description
         * style through a themed context.
         */
        private val tvInfo = AppCompatTextView(
            ContextThemeWrapper(rootView.context, R.style.MSTextView_Content_Description)
        ).apply {
            // ConstraintLayout identifies its children by id, so each view made in code gets a
            // fresh one.
            id = ViewCompat.generateViewId()
            compoundDrawablePadding = Utils.dpToPx(5f, context)
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The label is pinned to the left and centred vertically by constraining it to
                // both the top and the bottom of the row.
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        private val tvTime = AppCompatTextView(
            ContextThemeWrapper(rootView.context, R.style.MSTextView_Content_Description)
        ).apply {
            id = ViewCompat.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The time is pinned to the right and centred vertically in the same way as the
                // label.
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }

        init {
            rootView.addView(tvInfo)
            // Both text views are added once here, and each bind only changes their text and icon.
            rootView.addView(tvTime)
        }

        fun bindCall(call: CallHistory) {
            // direction 0 is outgoing; type 8 is a voice call, 9 a video call, anything else
            // call-out; 500 (busy) and 502 (missed) count as missed calls.
            val isMissed = call.callState == 500 || call.callState == 502
            // The order of the cases decides the icon. Any type other than 8 or 9 shows the
            // call-out icon even when it was missed. A missed voice or video call shows the missed
            // icon whatever its direction. For example, type 9 with direction 1 and state 0 falls
            // through to the incoming video icon.
            val iconResource = when {
                call.type != 8 && call.type != 9 -> R.drawable.ms_ic_call_out_history
                isMissed -> R.drawable.ms_ic_miss_audio_call_history
                call.direction == 0 && call.type == 8 -> R.drawable.ms_ic_outgoing_call_normal
                call.direction == 0 -> R.drawable.ms_ic_video_call_out_history
                call.type == 8 -> R.drawable.ms_ic_incoming_call_normal
                else -> R.drawable.ms_ic_video_call_in_history
            }
            // The label ignores direction. For example, type 8 with state 502 reads as a missed
            // call, and type 9 with state 0 reads as a video call.
            val textResource = when {
                call.type != 8 && call.type != 9 -> R.string.ms_callout
                isMissed -> R.string.ms_miss_call
                call.type == 8 -> R.string.ms_voice_call
                else -> R.string.ms_video_call
            }
            tvInfo.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0)
            var text = context.getString(textResource)
            // The duration is appended only when it is positive. For example, duration 75 gives
            // the label followed by CoreUtils.getTimeString(75) in brackets, while a zero duration
            // leaves the label alone.
            if (call.duration > 0) {
                text += " (" + CoreUtils.getTimeString(call.duration.toLong()) + ")"
            }
            tvInfo.text = text
            tvTime.text = Utils.convertToTimeString(resources, call.time)
        }
    }
}
