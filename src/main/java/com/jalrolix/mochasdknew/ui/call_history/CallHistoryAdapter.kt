/*
 * Shows call-history entries as list rows built entirely in code, without an XML layout.
 * onCreateViewHolder makes a padded, clickable ConstraintLayout, and each holder's init fills it
 * with an avatar, a name, an info line and a time, tied together by constraints. bindObject fills
 * those views from one entry: it looks up the contact for the number, loads the avatar, and picks
 * an icon and label from direction, type and callState. onBindViewHolder then resets the row
 * padding by list position, and a tap hands the bound entry to the optional callback.
 */
package com.jalrolix.mochasdknew.ui.call_history

import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.CallHistory
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.widget.RoundedImageView

/**
 * The callback can be set or replaced after construction; while it is null, taps on a row do
 * nothing.
 */
class CallHistoryAdapter(var callback: ((CallHistory) -> Unit)? = null) : BaseAdapter<CallHistory, CallHistoryAdapter.CalLHistoryViewHolder>() {

    /**
     * Read once when the adapter is built. The !! means the adapter must only be created after the
     * SDK manager holds a context, or construction throws.
     */
    val padding = Utils.convertDpToPx(
        R.dimen.ms_padding_page,
        MochaSDKManager.getInstance().context!!
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalLHistoryViewHolder {
        val view =
            ConstraintLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                // Each row gets half padding above and below, so two neighbouring rows add up to
                // one full gap: with padding 16px, 8px + 8px.
                setPadding(padding, padding.div(2), padding, padding.div(2))
                isClickable = true
                addRipple()
            }
        return CalLHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CalLHistoryViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        with(holder.itemView) {
            // Padding is set on every bind because a recycled row keeps the padding of its last
            // position. Position 0 is matched first, so a one-item list (itemCount 1) gets a full
            // top but only a half bottom.
            when (position) {
                0 -> setPadding(padding, padding, padding, padding.div(2))
                itemCount - 1 -> setPadding(padding, padding.div(2), padding, padding)
                else -> setPadding(padding, padding.div(2), padding, padding.div(2))
            }
        }
    }

    inner class CalLHistoryViewHolder(rootView: ConstraintLayout) :
        BaseViewHolder<CallHistory>(rootView) {
        /**
         * These are assigned in init, so they are ready before bindObject or the click listener
         * can use them.
         */
        lateinit var imgAvatar: RoundedImageView
        lateinit var tvInfo: AppCompatTextView
        lateinit var tvTime: AppCompatTextView
        lateinit var tvName: AppCompatTextView

        init {
            // The ContextThemeWrapper applies the avatar style to a view made in code. The avatar
            // is a 50dp square pinned to the row's top-left corner.
            imgAvatar = RoundedImageView(ContextThemeWrapper(rootView.context, R.style.MSStyleImageAvatar)).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    Utils.dpToPx(50f, context),
                    Utils.dpToPx(50f, context)
                ).apply {
                    topToTop = ConstraintSet.PARENT_ID
                    leftToLeft = ConstraintSet.PARENT_ID
                }
                radius = (Utils.convertDpToPx(R.dimen.ms_radius_avatar, context))
                // Generated ids are needed because the constraints below refer to views by id.
                // tvInfo and tvTime get their ids before tvName's params point at them.
                id = ViewCompat.generateViewId()
            }
            rootView.addView(imgAvatar)
            tvInfo = AppCompatTextView(
                ContextThemeWrapper(
                    rootView.context,
                    R.style.MSTextView_Content_Description
                )
            ).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                id = ViewCompat.generateViewId()
                compoundDrawablePadding = Utils.dpToPx(5f, context)
            }

            tvTime = AppCompatTextView(
                ContextThemeWrapper(
                    rootView.context,
                    R.style.MSTextView_Content_Description
                )
            ).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                id = ViewCompat.generateViewId()
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ms_ic_info_history_call, 0)
                compoundDrawablePadding = Utils.dpToPx(5f, context)
            }

            tvName = AppCompatTextView(
                ContextThemeWrapper(
                    rootView.context,
                    R.style.MSTextView_Content
                )
            ).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // constrainedWidth keeps the wrap_content name from running under tvTime, and
                    // bias 0 keeps it left-aligned. tvName's bottom-to-tvInfo and tvInfo's
                    // top-to-tvName form a packed vertical chain between the avatar's top and
                    // bottom.
                    constrainedWidth = true
                    leftToRight = imgAvatar.id
                    topToTop = imgAvatar.id
                    bottomToTop = tvInfo.id
                    verticalChainStyle = ConstraintSet.CHAIN_PACKED
                    horizontalBias = 0f
                    rightToLeft = tvTime.id
                    leftMargin = padding
                }
                id = ViewCompat.generateViewId()
            }

            // These params are changed before the view is added to rootView, so the finished
            // constraints apply when it is laid out.
            with(tvInfo.layoutParams as ConstraintLayout.LayoutParams) {
                leftToLeft = tvName.id
                topToBottom = tvName.id
                bottomToBottom = imgAvatar.id
                rightToLeft = tvTime.id
                horizontalBias = 0f
                constrainedWidth = true
            }

            // The time sits at the right edge, centred vertically in the row.
            with(tvTime.layoutParams as ConstraintLayout.LayoutParams) {
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                constrainedWidth = true
            }

            rootView.addView(tvName)
            rootView.addView(tvTime)
            rootView.addView(tvInfo)

            itemView.setOnClickListener {
                // data is filled by bindObject, so the !! relies on the row having been bound
                // before it can be tapped.
                callback?.invoke(data!!)
            }
        }

        override fun bindObject(obj: CallHistory) {
            super.bindObject(obj)
            // If data is null, none of the views are updated, and the row keeps what it showed
            // before.
            data?.run {
                val phoneNumber = ContactHandler.getInstance(itemView.context)
                    .findPhoneNumberInMem(friendNumber)
                AvatarLoaderManager.getInstance().showAvatarUser(
                    imgAvatar,
                    phoneNumber
                )
                var name = phoneNumber.showName
                // The count suffix appears only when listChild has more than one element, and it
                // shows size + 1. For example, 3 children give "Name (4)", while a single child
                // gives no suffix.
                if (listChild != null && (listChild?.size ?: 0) > 1) {
                    name += " (" + (listChild?.size?.plus(1)) + ')'
                }
                tvName.text = name
                tvTime.text = Utils.convertToTimeString(itemView.context.resources, time)
                val iconResource: Int
                val txtResource: Int
                // direction 0 is an outgoing call; type 8 is a voice call, type 9 a video call
                if (this.direction == 0) {
                     if (this.type == 8){
                        // For this direction, callState 500 selects the missed-call icon and text;
                        // any other state shows the normal outgoing voice entry.
                        if (this.callState == 500) {
                            iconResource = R.drawable.ms_ic_miss_audio_call_history
                            txtResource = R.string.ms_miss_call
                        } else {
                            iconResource = R.drawable.ms_ic_outgoing_call_normal
                            txtResource = R.string.ms_voice_call
                        }
                    } else if (this.type == 9){
                        if (this.callState == 500) {
                            iconResource = R.drawable.ms_ic_miss_audio_call_history
                            txtResource = R.string.ms_miss_call
                        } else {
                            iconResource = R.drawable.ms_ic_video_call_out_history
                            txtResource = R.string.ms_video_call
                        }
                    }  else {
                        iconResource = R.drawable.ms_ic_call_out_history
                        txtResource = R.string.ms_callout
                    }
                } else {
                     if (this.type == 8) {
                        // For the other direction the missed-call check is against 502 instead of
                        // 500.
                        if (this.callState == 502) {
                            iconResource = R.drawable.ms_ic_miss_audio_call_history
                            txtResource = R.string.ms_miss_call
                        } else {
                            iconResource = R.drawable.ms_ic_incoming_call_normal
                            txtResource = R.string.ms_voice_call
                        }
                    } else if (this.type == 9) {
                        if (this.callState == 502) {
                            iconResource = R.drawable.ms_ic_miss_audio_call_history
                            txtResource = R.string.ms_miss_call
                        } else {
                            iconResource = R.drawable.ms_ic_video_call_in_history
                            txtResource = R.string.ms_video_call
                        }
                    } else {
                        iconResource = R.drawable.ms_ic_call_out_history
                        txtResource = R.string.ms_callout
                    }
                }
                // Setting all four compound drawables replaces whatever icon the recycled row
                // showed. The chosen icon goes on the left of the info text.
                tvInfo.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0)
                tvInfo.setText(txtResource)
            }
        }
    }
}
