/*
 * Renders an outgoing file message: the file name, a formatted size, an icon chosen from the
 * name's extension, and a circular progress overlay while the message is loading. bindObject fills
 * the text and then calls bindProgress without animation, and bindProgress can be called again
 * with animation as progress changes. The progress bar is created lazily by checkAddProgressBar,
 * attached inside viewContent over the icon, and then reused and only shown or hidden. Clicks on
 * the content area go to the inherited click listener with the current message and adapter
 * position.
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

open class SendFileViewHolder(view: View) : BaseSendViewHolder(view) {

    private val tvName: AppCompatTextView = view.findViewById(R.id.tvFileName)
    private val icFile: AppCompatImageView = view.findViewById(R.id.icFile)
    val viewContent: View = view.findViewById(R.id.viewContent)
    val tvSize: AppCompatTextView = view.findViewById(R.id.tvSize)
    /**
     * Stays null until a loading message is first bound; after that the same instance stays
     * attached to viewContent.
     */
    var circleProgressBar: CircleProgressBar? = null

    init {
        init()
    }

    override fun getViewContentMain(): View = viewContent

    override fun init() {
        super.init()
        viewContent.setOnClickListener {
            clickListener?.clickMessageFile(message!!, adapterPosition)
        }
        // Text sizes follow the user font setting with fixed offsets, for example a fontSize of 2
        // gives 17dp for the name and 14dp for the size.
        tvName.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
        tvSize.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 12).toFloat()
        )
    }


    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val message = message
        tvName.text = message.fileName
        tvSize.text = message.convertedFileSize
        val extension = FileUtils.getExtension(message.fileName)
        // When the name has no extension, the icon is chosen for an empty extension string.
        FileUtils.setImageFile(icFile, extension ?: "")
        bindProgress(false)
    }


    override fun bindProgress(isAnimate: Boolean) {
        val message = message
        if (message.isLoading) {
            checkAddProgressBar()
            if (circleProgressBar != null) {
                circleProgressBar?.visibility = View.VISIBLE
            }
            // Progress at or below 2 is raised to 2 and written back into the message so the ring
            // always shows a small arc; 0 becomes 2, while 37 is left unchanged.
            if (message.progress <= 2) {
                message.progress = 2
            }
            circleProgressBar?.setProgressWithAnimation(message.progress, isAnimate)
        } else {
            circleProgressBar?.visibility = View.GONE

        }
    }


    private fun checkAddProgressBar() {
        if (circleProgressBar == null) {
            // No XML attributes are passed, so the themed wrapper is what gives the bar its
            // owner-side progress style.
            val context = ContextThemeWrapper(context, R.style.MSCircleProgressStyleOwner)
            circleProgressBar = CircleProgressBar(context, null, 0)
            circleProgressBar!!.id = ViewCompat.generateViewId()
            val pSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_item_message, circleProgressBar!!.context)
            val params = ConstraintLayout.LayoutParams(pSize, pSize)
            // The bar is square, sized like the message icon, and pinned to icFile's top and left
            // so it sits over the icon.
            params.topToTop = icFile.id
            params.leftToLeft = icFile.id
            // It is added at index 0, so it comes first in viewContent's drawing order; this
            // relies on viewContent being a ViewGroup that accepts ConstraintLayout params.
            circleProgressBar!!.layoutParams = params
            (viewContent as ViewGroup).addView(circleProgressBar!!, 0)
        }
    }

}
