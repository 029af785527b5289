/*
 * Shows a received file message with its name, size and type icon, and overlays a circular
 * progress bar while the file is loading. Construction wires the resend icon and the content tap
 * before init() sets listeners and font sizes. bindObject fills the text and icon, then refreshes
 * the resend icon and the progress. The progress bar is created on first need and reused by later
 * binds of the same holder.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.widget.CircleProgressBar

open class ReceiveFileViewHolder(view: View) : BaseReceiveViewHolder(view) {

    private val tvName = view.findViewById<AppCompatTextView>(R.id.tvFileName)
    val tvSize = view.findViewById<AppCompatTextView>(R.id.tvSize)
    private val icFile = view.findViewById<AppCompatImageView>(R.id.icFile)
    private val viewContent = view.findViewById<View>(R.id.viewContent)
    /**
     * Stays null until a loading message is bound; checkAddProgressBar creates it once.
     */
    var circleProgressBar: CircleProgressBar? = null

    init {
        icResend = itemView.findViewById<AppCompatImageView>(R.id.icResend)
        // A tap on the bubble passes the message and the holder's current adapter position to
        // clickMessageFile.
        viewContent.setOnClickListener {
            clickListener?.clickMessageFile(message!!, adapterPosition)
        }
        init()
    }


    override fun init() {
        super.init()
        icResend?.setOnClickListener(this)
        tvName.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
        tvSize.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 13).toFloat()
        )

    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        super.bindObject(data)
        message?.let { message ->
            tvName.text = message.fileName
            tvSize.text = message.convertedFileSize
            FileUtils.setImageFile(icFile, FileUtils.getExtension(message.fileName) ?: "")
        }
        bindResendIcon()
        // Binding never animates, so a recycled holder jumps straight to the stored progress.
        bindProgress(false)
    }

    override fun getViewContentMain(): View? {
        return viewContent
    }

    override fun bindProgress(animate: Boolean) {
        if (message.isLoading) {
            checkAddProgressBar()
            circleProgressBar?.visibility = View.VISIBLE
            // Progress is raised to at least 2, so 0 becomes 2, and the raised value is written
            // back to the message.
            if (message.progress <= 2) message.progress = 2
            circleProgressBar?.setProgressWithAnimation(
                message.progress,
                animate
            )
        } else {
            // The bar is only hidden, not removed, so the next loading bind reuses it.
            circleProgressBar?.visibility = View.GONE
        }
    }

    // Lazily places a progress bar over the file icon
    private fun checkAddProgressBar() {
        if (circleProgressBar == null) {
            circleProgressBar =
                CircleProgressBar(
                    ContextThemeWrapper(context, R.style.MSCircleProgressStyleOwner),
                    null,
                    0
                ).apply {
                    id = ViewCompat.generateViewId()
                    val size = AndroidUtils.convertDpToPx(
                        R.dimen.ms_size_icon_item_message,
                        context
                    )
                    // The square bar, sized from the icon dimension, is pinned to the icon's left
                    // and top edges. It is added at index 0 of the content view, so it is drawn
                    // beneath the content's other children. This requires viewContent to be a
                    // ViewGroup that accepts ConstraintLayout parameters.
                    val lp = ConstraintLayout.LayoutParams(size, size)
                    lp.leftToLeft = icFile.id
                    lp.topToTop = icFile.id
                    layoutParams = lp
                    (viewContent as ViewGroup).addView(this, 0)
                }
        }
    }
}
