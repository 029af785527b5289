/*
 * Binds a received video message into a chat row: a thumbnail whose size and corner shape are set
 * per message, a duration label, a play icon, and the resend icon and progress bar kept in the
 * base class. The constructor looks up the views and then calls init(), which wires the clicks and
 * sizes the duration text from the user's font setting. bindObject either loads a thumbnail path
 * straight away or sizes the view from the message ratio and then shows the local thumbnail or
 * asks for a download. changePositionType rebuilds the thumbnail's corners for the row's place in
 * a group of messages.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.shape.CornerFamily
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

open class ReceiveVideoViewHolder(view: View) : BaseReceiveViewHolder(view) {

    /**
     * Corner radii are converted to pixels once per holder; changePositionType uses radiusBit in
     * place of radius on some left-side corners.
     */
    private var radius = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat, context).toFloat()
    private var radiusBit = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat_bit, context).toFloat()
    private val imgThumb: ShapeableImageView
    private val tvDuration: AppCompatTextView
    private val icPLay: AppCompatImageView

    init {
        imgThumb = itemView.findViewById(R.id.imgThumb)
        tvDuration = itemView.findViewById(R.id.tvDuration)
        icPLay = itemView.findViewById(R.id.icPlayVideo)
        // progressBar and icResend are base-class fields, and they are assigned before init() runs
        // because init() sets a click listener on icResend.
        progressBar = itemView.findViewById<LinearProgressIndicator>(R.id.progressBar)
        icResend = itemView.findViewById<AppCompatImageView>(R.id.icResend)
        init()
    }

    override fun init() {
        super.init()
        imgThumb.setOnClickListener(this)
        icResend?.setOnClickListener(this)
        icPLay.setOnClickListener(this)
        tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, (13 + settingHandler.fontSize).toFloat())
    }

    override fun onClick(v: View?) {
        // The play icon and the thumbnail both open the same video and pass the thumbnail view
        // along. Any other id, such as the resend icon, goes to the base handler. A null view
        // throws at v!!.
        when (v!!.id) {
            R.id.icPlayVideo -> {
                clickListener?.clickOpenVideo(message, adapterPosition, imgThumb)
            }
            R.id.imgThumb -> {
                clickListener?.clickOpenVideo(message, adapterPosition, imgThumb)
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun changePositionType() {
        // Status and padding are refreshed first, and then the corners are rebuilt from the
        // thumbnail's current shape model.
        updateStatusMessage()
        setPadding()
        val builder = imgThumb.shapeAppearanceModel.toBuilder()
        // Corner shape depends on the message's position within a group of consecutive messages
        when (message?.positionType) {
            // Type 0 rounds all four corners with radius. Type 1 uses radiusBit only bottom-left,
            // type 2 on both left corners, and type 3 only top-left. Any other value, including
            // null, leaves the builder unchanged, so the existing shape is applied again.
            0 -> {
                hideTextTime()
                builder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radius)

            }
            1 -> {
                hideTextTime()
                builder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
            2 -> {
                hideTextTime()
                builder.setTopLeftCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
            3 -> {
                hideTextTime()

                builder.setTopLeftCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
        }
        // Changing the builder has no effect on the view until the rebuilt model is assigned back.
        imgThumb.shapeAppearanceModel = builder.build()
    }


    override fun getViewContentMain(): ShapeableImageView {
        return imgThumb
    }

    override fun bindObject(dataMessageAdapter: DataMessageAdapter<Any>) {
        super.bindObject(dataMessageAdapter)
        message?.let { message ->

            var imagePath = message.filePath
            // filePath is preferred and videoThumb is the fallback. If both are null, imagePath!!
            // throws, but only in the ratio-0 branch.
            if (imagePath == null) imagePath = message.videoThumb
            // A zero ratio gives no aspect to size from, so the view wraps its content and the
            // loader decides the size.
            if (message.ratio == 0f) {
                imgThumb.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                imgThumb.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                ImageShowManager.showImageVideoMessage(
                    imgThumb!!,
                    imagePath!!,
                    true
                )
            } else {
                // A widthShow of 0 means no size has been computed yet. The result, width at index
                // 0 and height at index 1, is stored on the message so later rebinds reuse it.
                if (message.widthShow == 0) {
                    val result = AndroidUtils.calculateImageMessageSize(
                        message.ratio
                    )
                    message.widthShow = result[0]
                    message.heightShow = result[1]
                }
                imgThumb!!.layoutParams.width = message.widthShow
                imgThumb.layoutParams.height = message.heightShow
                // With no local thumbnail, a download is requested only when the message is not
                // already loading, so repeated rebinds do not start repeated requests. Meanwhile a
                // center-cropped placeholder fills the sized view.
                if (message.videoThumbLocal.isNullOrEmpty()) {
                    if (!message.isLoading) clickListener?.requestDownload(message)
                    imgThumb.scaleType = ImageView.ScaleType.CENTER_CROP
                    imgThumb.setImageResource(R.drawable.ms_placeholder_image)
                } else
                    showImage()
            }

            // The duration, resend icon and progress state are set after either branch.
            tvDuration.text = message.timeDuration
            bindResendIcon()
            bindProgress(false)
        }
    }


    override fun showImage() {
        // Loads the local thumbnail fit-centered, passing the message's widthImage and heightImage
        // rather than the display size.
        message?.let { message ->
            imgThumb.scaleType = ImageView.ScaleType.FIT_CENTER
            ImageShowManager.showImageMessage(
                imgThumb,
                message.videoThumbLocal,
                message.widthImage,
                message.heightImage
            )
        }
    }
}
