/*
 * Binds an incoming text chat message to its row: messages marked encrypted show a fixed
 * placeholder string, and all others are drawn with emoticons and tags by the custom text view.
 * Taps and long presses on either the root layout or the text go to the inherited click listener.
 * showInfoMessage opens or closes the top time label, animated over 300 ms or set at once.
 * showTextTime builds the bottom time label on first use and reuses it after that. Text sizes add
 * the user's font setting to fixed base sizes.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.animation.Animator
import android.animation.ValueAnimator
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.toPx
import com.jalrolix.mochasdknew.widget.EmoTagTextViewListChat
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

import kotlin.math.roundToInt

open class ReceiveTextViewHolder(view: View, mClickListener: SmartTextClickListener?) : BaseReceiveViewHolder(view) {
    private val tvContent: EmoTagTextViewListChat = view.findViewById(R.id.tvContentMessage)
    var linearRoot: LinearLayout = view.findViewById(R.id.linearRoot)
    /**
     * Kept apart from the inherited clickListener; when it is null, bindObject never sets the text
     * of a message that is not encrypted.
     */
    private var mClickListener: SmartTextClickListener? = null

    init {
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)
        init()
        this.mClickListener = mClickListener
        // Base of 15 dp plus the setting offset, so a fontSize of 2 gives 17 dp.
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (15 + settingHandler.fontSize).toFloat())
    }

    override fun init() {
        super.init()
        linearRoot.setOnClickListener(this)
        tvContent.setOnClickListener(this)

        // Returning true consumes the long press, so no plain click fires after it; both handlers
        // pass linearRoot as the anchor view.
        tvContent.setOnLongClickListener {
            clickListener?.longClickMessage(adapterPosition, message, linearRoot)
            true
        }

        linearRoot.setOnLongClickListener {
            clickListener?.longClickMessage(adapterPosition, message, linearRoot)
            true
        }
    }


    override fun getViewContentMain(): LinearLayout = linearRoot

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val message = message

        // A null messageEncrypt takes the else branch, because Kotlin's == on strings is
        // null-safe.
        if ("encrypt" == this.message.messageEncrypt) {
            tvContent.setText(R.string.ms_encrypt_message)
        } else {
            // The emoji count comes from fileSize, truncated to Int.
            tvContent.countEmoji = message.fileSize.toInt()
            // Copied to a local so the smart cast to non-null holds; with no listener the text
            // view keeps whatever text it showed before.
            val mClickListener = this.mClickListener
            if (mClickListener != null) {
                tvContent.setEmoticonWithTag(
                    context,
                    message.content,
                    message.id,
                    message,
                    message.listTagContent,
                    onClickTag,
                    mClickListener,
                    ReceiveTextViewHolder::class.java
                )
            }
        }
    }

    override fun showInfoMessage(showTimeTop: Boolean, notifyExpand: Boolean, animate: Boolean) {
        super.showInfoMessage(showTimeTop, notifyExpand, animate)
        // Full open height of the top time label: 30 dp in pixels, for example 90 px at 3x
        // density.
        val timeTopHeight = Utils.dpToPx(30f, context)
        if (message.isShowInfo) {
            if (animate) {
                val animator = ValueAnimator.ofFloat(0.01f, 1.0f)
                animator.duration = 300
                animator.interpolator = AccelerateInterpolator()
                animator.addUpdateListener { valueAnimator: ValueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    var changeHeight = 0
                    if (showTimeTop) {
                        // With a height of 90 px, value 0.5 gives 45 px and value 0.01 gives 0.9,
                        // which rounds to 1; a result of 0 is raised to 1.
                        var newHeight = (value * timeTopHeight).roundToInt()
                        if (newHeight == 0) newHeight = 1
                        // The change is measured against the height before this frame's
                        // assignment, so the reported changes add up to the total growth; a
                        // missing label or missing params counts as 0.
                        changeHeight = newHeight - (tvTimeTop?.layoutParams?.height ?: 0)
                        tvTimeTop?.layoutParams?.height = newHeight
                        // Setting the same params object again is what requests a new layout;
                        // changing height alone does not.
                        tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                    }
                    // Report how much the top time label grew in this frame
                    if (!notifyExpand) {
                        clickListener?.lastItemExpand(0 + changeHeight)
                    }

                }
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // onAnimationEnd also runs after a cancel, so the label still ends fully open
                    // if the animation is cut short.
                    override fun onAnimationEnd(animation: Animator) {
                        if (showTimeTop) {
                            tvTimeTop?.layoutParams?.height = timeTopHeight
                            tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.start()
            } else {
                if (showTimeTop) {
                    tvTimeTop?.layoutParams?.height = timeTopHeight
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                }
            }
        } else {
            if (animate) {
                // Collapsing reports no height changes to the listener; late frames can round to
                // 0, for example 0.01 × 30 px.
                val animator = ValueAnimator.ofFloat(1.0f, 0.01f)
                animator.duration = 300
                animator.interpolator = AccelerateInterpolator()
                animator.addUpdateListener { valueAnimator: ValueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    if (showTimeTop) {
                        tvTimeTop?.layoutParams?.height = (value * timeTopHeight).roundToInt()
                        tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                    }
                }
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        if (showTimeTop) {
                            // The closed state is 1 px rather than 0, the same minimum the opening
                            // path uses.
                            tvTimeTop?.layoutParams?.height = 1
                            tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.start()
            } else {
                if (showTimeTop) {
                    tvTimeTop?.layoutParams?.height = 1
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                }
            }
        }
        // Runs right after the animation starts, not when it finishes.
        setBgContent()
    }

    override fun showTextTime() {
        // On the first call the label is created and added at the end of linearRoot; later calls
        // only make it visible again.
        if (tvTime == null) {
            val tvTime = AppCompatTextView(
                ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_Description_Small
                )
            )
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 1.toPx
            tvTime.layoutParams = params
            // Base of 13 dp plus the same font setting used for the content.
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (13 + settingHandler.fontSize).toFloat())
            linearRoot.addView(tvTime)
            this.tvTime = tvTime
        } else {
            tvTime?.visibility = View.VISIBLE
        }
        // The text is set on every call, because the holder may now be bound to a different
        // message.
        tvTime?.text = message.timeMessage
    }

    override fun hideTextTime() {
        super.hideTextTime()
    }

    override fun onClick(v: View?) {
        val mId = v?.id
        // Matches by view id; a click on any other view goes to super.onClick.
        if (mId == linearRoot.id || mId == tvContent.id) {
            clickListener?.let {
                it.clickMessageText(message, adapterPosition, this)
            }
        } else {
            super.onClick(v)
        }
    }
}
