/*
 * Renders the outgoing side of a chat message: the bubble background, a status line under the
 * bubble, a send-failure notice with a resend icon, and a time label. The status, failure and time
 * views are built in code the first time they are needed and added to the item root, which is cast
 * to ViewGroup and laid out with ConstraintLayout params. bindMessage binds the base data first,
 * then refreshes the status text, then decides whether the status row is shown. Hiding the status
 * row shrinks it to one pixel tall rather than removing it, so constraints that point at its id
 * still resolve.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

/**
 * Subclasses supply the layout; its root must be a ConstraintLayout-based ViewGroup, because the
 * added views are cast to and placed with ConstraintLayout.LayoutParams.
 */
abstract class BaseSendViewHolder(view: View) : BaseMessageViewHolder(view) {

    /**
     * Built once by addTextSendFailure on the first failed status, then only toggled between
     * visible and gone.
     */
    var tvSendFailure: AppCompatTextView? = null
    /**
     * Stays null until showViewState runs, so bindState and hideViewState do nothing before that.
     */
    var tvState: AppCompatTextView? = null

    private val round = Utils.convertDpToPx(R.dimen.ms_radius_avatar_seen, context)
    private val sizeAvatarState = Utils.convertDpToPx(R.dimen.ms_size_avatar_seen, context)
    private val sizeState = Utils.convertDpToPx(R.dimen.ms_size_image_send_status, context)

    override fun init() {
        super.init()
        // The resend icon is optional in the layout; its clicks are handled in onClick below.
        icResend = itemView.findViewById<AppCompatImageView>(R.id.icResend)?.also { image ->
            image.setOnClickListener(this)
        }
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
    }

    /**
     * Order matters: bindObject must set the current message before the status methods read it.
     * For the last sent message, bindState runs twice, once through updateStatusMessage and once
     * through changeLastSendMessage.
     */
    fun bindMessage(adapter: DataMessageAdapter<Any>, mThreadId: Long) {
        bindObject(adapter)
        updateStatusMessage(mThreadId)
        changeLastSendMessage()

    }

    /**
     * Only the latest sent message gets its status text refreshed. Earlier messages keep whatever
     * text they had.
     */
    override fun updateStatusMessage(taskSeen: Long) {
        if (message.isLastSendMessage) {
            bindState()
        }
    }

    /**
     * A message that is last but is a call, video call, call-out or recall still takes the else
     * branch, so it never shows a status row.
     */
    fun changeLastSendMessage() {
        if (message.isLastSendMessage && message.messageType != Message.CALL
            && message.messageType != Message.VIDEO_CALL
            && message.messageType != Message.CALL_OUT && message.messageType != Message.RECALL
        ) {
            // message cuoi cung, cho hien thi trang thai tin nhan
            showViewState()
            bindState()
        } else {
            hideViewState()
        }

    }

    override fun bindReplyMessage() {
        super.bindReplyMessage()
        val replyMessage = message.replyMessage
        replyMessage?.let {
            // A reply to one's own message uses the fixed "replied yourself" title instead of a
            // name.
            if (replyMessage.member == message.senderNumber) {
                tvTitleReply?.text = resources.getString(R.string.ms_replied_yourself)
            } else {
                // If the member is not among the contacts held in memory, the raw member value is
                // shown in the title.
                val number: PhoneNumber? = contactHandler.findPhoneNumberInMem(replyMessage.member)
                if (number != null) {
                    tvTitleReply?.text =
                        resources.getString(R.string.ms_replied, number.showName)
                } else {
                    tvTitleReply?.text =
                        resources.getString(R.string.ms_replied, replyMessage.member)
                }
            }
        }

    }

    private fun setAttributeForShowAvatar() {}

    override fun changePositionType() {
        super.changePositionType()
        changeLastSendMessage()
        getViewContentMain()?.apply {
            // Positions 1 and 2 hide the status row that changeLastSendMessage may just have
            // shown. Only position 3 and the default case keep it, so within a run the status sits
            // under the final bubble. The time label is hidden in every case.
            when (this@BaseSendViewHolder.message.positionType) {
                1 -> {
                    hideViewState()
                    hideTextTime()
                    setBackgroundResource(R.drawable.ms_bg_send_content_message_start)
                }
                2 -> {
                    hideViewState()
                    hideTextTime()
                    setBackgroundResource(R.drawable.ms_bg_send_content_message_between)
                }
                3 -> {
                    hideTextTime()
                    setBackgroundResource(R.drawable.ms_bg_send_content_message_end)
                }
                else -> {
                    hideTextTime()
                    setBackgroundResource(R.drawable.ms_bg_send_content_message_alone)
                }

            }
        }

    }

    override fun bindResendIcon() {
        // Status 2 counts as a failed send here. It shows the resend icon and failure notice, and
        // bindState gives it empty status text.
        if (message.status == 2) {
            icResend?.visibility = View.VISIBLE
            if (tvSendFailure == null) {
                addTextSendFailure()
            } else {
                tvSendFailure?.visibility = View.VISIBLE
            }
        } else {
            icResend?.visibility = View.GONE
            tvSendFailure?.visibility = View.GONE
        }
    }

    /**
     * Each call adds a new view to itemView. bindResendIcon calls this only while tvSendFailure is
     * null, so the notice is added at most once per holder.
     */
    fun addTextSendFailure() {
        tvSendFailure = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Content_Description
            ), null, 0
        ).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                // With no main content view, the notice falls back to the top of the parent.
                topToBottom = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.PARENT_ID
                topMargin = Utils.dpToPx(10.0f, context)
            }
            compoundDrawablePadding = Utils.dpToPx(5.0f, context)
            setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ms_ic_info_history_call, 0, 0, 0
            )
            val color = R.color.ms_color_bg_send_message_error
            // Tints the start drawable with the same error color used for the text.
            compoundDrawables[0].setColorFilter(
                PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
            )
            text = context.getString(R.string.ms_send_message_failure)
            setTextColor(ContextCompat.getColor(context, color))
        }
        val mainView = itemView as ViewGroup
        mainView.addView(tvSendFailure)
    }

    /**
     * The time label is created once, placed under the main content with its left edge aligned to
     * it, and gets fresh text on every call.
     */
    override fun showTextTime() {
        if (tvTime == null) {
            AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_Description_Small
                )
            ).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message,context)
                    leftToLeft = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                    leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_padding_message,context)
                    topToBottom = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                }
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.ms_color_text_send_message
                    )
                )
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            }.also { (itemView as ViewGroup).addView(it);tvTime = it }
        } else {
            tvTime?.visibility = View.VISIBLE
        }

        tvTime?.text = message.timeMessage
    }

    /**
     * isDraw = true makes the row one pixel tall, which keeps it in place as an anchor without
     * visible height. Otherwise it is 26dp. On later calls only the height changes.
     */
    open fun showViewState(isDraw: Boolean = false) {
        if (tvState == null) {
            tvState = AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_Description_Small
                )
            ).apply {
                // A generated id is needed because the main content's bottomToTop constraint
                // refers to this view.
                id = ViewCompat.generateViewId()
                val height = if (isDraw) 1 else {
                    Utils.dpToPx(26f, context)
                }
                // the main content is anchored above the state text
                getViewContentMain()?.layoutParams?.let {
                    (it as ConstraintLayout.LayoutParams).bottomToTop = id
                }
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    height
                ).apply {
                    rightMargin = Utils.dpToPx(1f, context)
                    rightToRight = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                    topToBottom = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                }
                setPadding(
                    0,
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message,context),
                    0,
                    0
                )
                (itemView as ViewGroup).addView(this)
            }
        } else {
            if (isDraw) {
                tvState?.layoutParams?.height = 1
                // Reassigning the same params object makes the view lay itself out again; changing
                // the height field alone would not.
                tvState?.layoutParams = tvState?.layoutParams
            } else {
                tvState?.layoutParams?.height = Utils.dpToPx(26f, context)
                tvState?.layoutParams = tvState?.layoutParams
            }
        }
    }

    override fun drawReactView(mThreadId: Long) {
        super.drawReactView(mThreadId)
        // Recalled messages leave the status row where it is.
        if(message.messageType == Message.RECALL) return
        if (conversation?.type == 0 || conversation?.type == 1) {
            // When the message has reactions, a reaction of its own, or is an incoming message
            // whose id matches mThreadId, the status row moves below the quick-react image. This
            // keeps the reaction strip between the bubble and the status.
            if ((message.direction == 1 && message.id == mThreadId) || message.countReaction > 0 || message.myReaction > -1) {
                if(tvState != null && imgQuickReact != null) {
                    tvState?.layoutParams?.let {
                        (it as ConstraintLayout.LayoutParams).topToBottom = imgQuickReact!!.id
                        tvState?.layoutParams = it
                    }
                }
            }

        }
    }

    private fun restoreAttShowIconState() {}

    fun bindState() {
        // Status 2 shows no state text. Any status other than 0, 1, 2 or 3 shows as seen.
        when (message.status) {
            0 -> tvState?.setText(R.string.ms_sending)
            1 -> tvState?.setText(R.string.ms_sent)
            2 -> tvState?.text = ""
            3 -> tvState?.setText(R.string.ms_received)
            else -> tvState?.setText(R.string.ms_seen)
        }
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        // v is force-unwrapped. The icon is hidden right after the retry callback, and
        // bindResendIcon shows it again on a later bind if the status is still 2.
        if (v!!.id == R.id.icResend) {
            clickListener?.clickRetry(message, adapterPosition)
            icResend?.visibility = View.GONE
        }
    }

    /**
     * Collapses the row to one pixel, the same height showViewState uses for isDraw, so
     * constraints anchored to its id keep working.
     */
    open fun hideViewState(isDraw: Boolean = false) {
        tvState?.layoutParams?.height = 1
        tvState?.layoutParams = tvState?.layoutParams
    }

}
