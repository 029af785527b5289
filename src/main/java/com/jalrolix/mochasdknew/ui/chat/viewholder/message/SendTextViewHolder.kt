/*
 * Shows one sent text message in a chat list: it binds the text with emoji and tags, picks a
 * bubble background from the message's position type and tints it by its selected state, and opens
 * or closes the top time and state rows. The trailing init block assigns linearRoot and
 * tvElapsedTime before it calls init(), because init() wires listeners onto linearRoot.
 * changePositionType and showInfoMessage each rebuild the bubble background with the same mapping.
 * showTextTime creates the time label on its first call and reuses it after that, and
 * getBottomView returns that label once it exists.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.View.OnLongClickListener
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.getToPx
import com.jalrolix.mochasdknew.widget.EmoTagTextViewListChat
import com.jalrolix.mochasdknew.widget.SmartTextClickListener
import kotlin.math.roundToInt

open class SendTextViewHolder(
    view: View,
    private var mClickListener: SmartTextClickListener?,
) :
    BaseSendViewHolder(view) {
    /**
     * Property initializers and init blocks run in declaration order, so this is already set when
     * the trailing init block calls init().
     */
    val tvContent: EmoTagTextViewListChat = view.findViewById(R.id.tvContentMessage)
    /**
     * Has no initializer; it is assigned only in the trailing init block, and every method here
     * needs that assignment to have run first.
     */
    var linearRoot: LinearLayout
    override fun init() {
        super.init()
        // Needs settingHandler to be set when init() runs, because the !! throws on null.
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, settingHandler!!.fontSizeDpChat.toFloat())
        linearRoot.setOnClickListener(this)
        tvContent.setOnClickListener(this)
        // Both views pass linearRoot as the anchor, and each listener returns true to consume the
        // long press, so no click fires after it.
        linearRoot.setOnLongClickListener(OnLongClickListener {
            clickListener?.longClickMessage(adapterPosition, message, linearRoot)
            true
        })
        tvContent.setOnLongClickListener(OnLongClickListener {
            clickListener?.longClickMessage(adapterPosition, message, linearRoot)
            true
        })
    }

    override fun changePositionType() {
        // Throws if no message is bound, so bindObject must run before this method.
        val message = message!!
        var backgroundDrawable: Drawable?
        when (message.positionType) {
            0 -> {
                showTextTime()
                backgroundDrawable =
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ms_bg_send_text_message_alone
                    )
            }

            2 -> {
                hideTextTime()
                backgroundDrawable =
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ms_bg_send_text_messsage_between
                    )
            }

            3 -> {
                showTextTime()
                backgroundDrawable =
                    AppCompatResources.getDrawable(context, R.drawable.ms_bg_send_text_message_end)
            }

            1 -> {
                hideTextTime()
                backgroundDrawable =
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ms_bg_send_text_message_start
                    )
            }

            else -> backgroundDrawable =
                AppCompatResources.getDrawable(context, R.drawable.ms_bg_send_text_message_alone)
        }
        // A selected message (isShowInfo) gets the selected colour, so the tint tracks the
        // selected state on each call.
        val bgMessage = if (message.isShowInfo) {
            R.color.ms_color_bg_send_message_selected
        } else {
            R.color.ms_color_bg_send_message
        }
        // mutate() keeps the tint off the drawable state shared with other bubbles loaded from the
        // same resource.
        DrawableCompat.setTint(backgroundDrawable!!.mutate(), ContextCompat.getColor(context, bgMessage))
        linearRoot.background = backgroundDrawable
    }

    /**
     * isShowInfo chooses between opening and closing. isNotLastPosition decides whether the state
     * row is touched at all, and isShowTimeTop decides the same for the top time row.
     */
    override fun showInfoMessage(isShowTimeTop: Boolean, isNotLastPosition: Boolean, animate: Boolean) {
        super.showInfoMessage(isShowTimeTop, isNotLastPosition, animate)
        var backgroundDrawable: Drawable?
        // full heights of the top time and the send state views
        val maxTimeTop = Utils.dpToPx(30f, context)
        val maxStateTop = Utils.dpToPx(26f,context)

        if (message?.isShowInfo== true) {
            if(isNotLastPosition){
                showViewState(animate)
                bindState()
            }

            // Starts at 0.01 rather than 0, so the first frame already gives a small non-zero
            // height.
            if (animate) {
                val valueAnimator =
                    ValueAnimator.ofFloat(0.01f, 1f)
                valueAnimator.duration = 300
                valueAnimator.interpolator = DecelerateInterpolator()
                valueAnimator.addUpdateListener { animation ->
                    val progress = animation.animatedValue as Float
                    // scrollDy is how much this frame grew the rows: each new height minus that
                    // row's previous height. For example, with maxStateTop at 52 px, progress 0.5
                    // gives 26, and a previous height of 20 makes scrollDy 6.
                    var scrollDy = 0
                    if (isNotLastPosition){
                        val valueTime = (progress * maxStateTop).roundToInt()
                        val valueTimeNotZero =
                            if (valueTime == 0) 1 else valueTime
                        scrollDy = (valueTimeNotZero
                                - (tvState?.layoutParams?.height ?: 0))
                        tvState?.layoutParams?.height = valueTimeNotZero
                        // Reassigning layoutParams is what makes the view lay itself out again
                        // with the new height.
                        tvState?.layoutParams = tvState?.layoutParams
                    }
                    if (isShowTimeTop) {
                        val valueTime = (progress * maxTimeTop).roundToInt()
                        val valueTimeNotZero =
                            if (valueTime == 0) 1 else valueTime
                        scrollDy += (valueTimeNotZero
                                - (tvTimeTop?.layoutParams?.height ?: 0))
                        tvTimeTop?.layoutParams?.height = valueTimeNotZero
                        tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                    }
                    // Only the last item reports growth through lastItemExpand, and there the
                    // state row is skipped, so only the time row adds to scrollDy.
                    if (!isNotLastPosition)
                        clickListener?.lastItemExpand(scrollDy)
                }
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Sets both rows to their full heights at the end, so rounding in the last
                    // frame cannot leave them short.
                    override fun onAnimationEnd(animation: Animator) {
                        if (isShowTimeTop) {
                            tvTimeTop?.layoutParams?.height = maxTimeTop
                            tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                        }
                        if (isNotLastPosition){
                            tvState?.layoutParams?.height = maxStateTop
                            tvState?.layoutParams = tvState?.layoutParams
                        }


                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                valueAnimator.start()
            } else {
                if (isShowTimeTop) {
                    tvTimeTop?.layoutParams?.height = maxTimeTop
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                }
                if (isNotLastPosition){
                    tvState?.layoutParams?.height = maxStateTop
                    tvState?.layoutParams = tvState?.layoutParams
                }
            }
        } else {
            // Shrinks from 1 to 0.01 without the 1 px clamp, so a row can reach 0 in a late frame:
            // 0.01 × 30 px is 0.3, which rounds to 0.
            if (animate) {
                val valueAnimator =
                    ValueAnimator.ofFloat(1f, 0.01f)
                valueAnimator.duration = 300
                valueAnimator.interpolator = DecelerateInterpolator()
                valueAnimator.addUpdateListener { animation ->
                    val progress = animation.animatedValue as Float
                    if (isShowTimeTop) {
                        tvTimeTop?.layoutParams?.height = (progress * maxTimeTop).roundToInt()
                        tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                    }
                    if (isNotLastPosition){
                        tvState?.layoutParams?.height = (progress * maxStateTop).roundToInt()
                        tvState?.layoutParams = tvState?.layoutParams
                    }
                }
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Closing ends with each affected row at exactly 1 px, which matches the
                    // non-animated branch below.
                    override fun onAnimationEnd(animation: Animator) {
                        if (isShowTimeTop) {
                            tvTimeTop?.layoutParams?.height = 1
                            tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                        }
                        if (isNotLastPosition){
                            tvState?.layoutParams?.height = 1
                            tvState?.layoutParams = tvState?.layoutParams
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                valueAnimator.start()
            } else {
                if (isShowTimeTop) {
                    tvTimeTop?.layoutParams?.height = 1
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                }
                if (isNotLastPosition){
                    tvState?.layoutParams?.height = 1
                    tvState?.layoutParams = tvState?.layoutParams
                }
            }
        }

        // Uses the same position-type mapping as changePositionType, but it does not change the
        // time visibility here.
        when (message!!.positionType) {
            0 -> backgroundDrawable = AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_alone
            )
            2 -> backgroundDrawable =
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ms_bg_send_text_messsage_between
                )
            3 -> backgroundDrawable = AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_end
            )
            1 -> backgroundDrawable = AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_start
            )
            else -> backgroundDrawable =
                AppCompatResources.getDrawable(context, R.drawable.ms_bg_send_text_message_alone)
        }
        // Reads isShowInfo as it is now, so toggling it before this call updates the tint together
        // with the row animation.
        val bgMessage = if (message?.isShowInfo == true) {
            R.color.ms_color_bg_send_message_selected
        } else {
            R.color.ms_color_bg_send_message
        }
        DrawableCompat.setTint(backgroundDrawable!!.mutate(), ContextCompat.getColor(context, bgMessage))
        linearRoot.background = backgroundDrawable
    }

    override fun bindObject(dataObj: DataMessageAdapter<Any>) {
        super.bindObject(dataObj)
        val message = message!!
        // countEmoji is taken from the message's fileSize field, narrowed to Int.
        tvContent.countEmoji = message.fileSize.toInt()
        Utils.convertDpToPx(R.dimen.ms_padding_message, context)

        // Content and tags are bound only when a SmartTextClickListener was passed in; otherwise
        // this method never sets the text.
        if (mClickListener != null) {
            tvContent.setEmoticonWithTag(
                context,
                message.content,
                message.id,
                message,
                message.listTagContent,
                onClickTag,
                mClickListener!!, SendTextViewHolder::class.java
            )
        }
    }

    override fun showTextTime() {
        // The label is created once and appended as the last child of linearRoot, and later calls
        // only make it visible again.
        if (tvTime == null) {
            val temp = AppCompatTextView(
                ContextThemeWrapper(context, R.style.MSTextView_Content_Description_Small),
                null,
                0
            )
            temp.setTextColor(
                ContextCompat.getColor(
                    temp.context,
                    R.color.ms_color_text_send_message
                )
            )
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.rightMargin = Utils.dpToPx(1f, temp.context)
            params.topMargin = getToPx(1)
            temp.layoutParams = params
            // The size is the font-size setting plus 13 dip, so a setting of 2 gives 15 dip.
            temp.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                (settingHandler!!.fontSize + 13).toFloat()
            )
            linearRoot.addView(temp)
            tvTime = temp
        } else {
            tvTime?.visibility = View.VISIBLE
        }
        // Throws if no message is bound. The time text is refreshed on every call, including the
        // first.
        tvTime?.text = message!!.timeMessage
    }

    override fun hideTextTime() {
        super.hideTextTime()
    }

    override fun getViewContentMain(): LinearLayout {
        return linearRoot
    }

    override fun getBottomView(): View {
        // Returns the time label once showTextTime has created it, and linearRoot before that.
        return if (tvTime != null) tvTime!! else linearRoot
    }

    override fun onClick(view: View?) {
        val idView = view?.id
        // Clicks on the bubble or its text open the message. Clicks on any other view go to the
        // base class handler.
        if (idView == linearRoot.id || idView == tvContent.id) {
            clickListener?.clickMessageText(message, adapterPosition, this)
        } else {
            super.onClick(view)
        }
    }

    init {
        // Assigned here, before init(), because init() attaches listeners to linearRoot.
        linearRoot = view.findViewById(R.id.linearRoot)
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)
        init()
    }
}
