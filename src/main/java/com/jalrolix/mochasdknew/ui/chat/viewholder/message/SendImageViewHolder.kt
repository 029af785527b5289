/*
 * Renders an outgoing image message in a ShapeableImageView whose corners depend on the message's
 * position type. bindObject computes the display size once from the aspect ratio and caches it on
 * the message, sizes the view, loads the original or stored path, and then refreshes progress
 * without animation. changePositionType rebuilds the shape from the current model and uses the
 * smaller radius on some right-hand corners. Tapping the image passes the message, its position
 * and the view to the inherited click listener.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.annotation.SuppressLint
import android.view.View
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

open class SendImageViewHolder(view: View) : BaseSendViewHolder(view) {

    val imgContent: ShapeableImageView = view.findViewById(R.id.img)
    /**
     * Both radii are converted from dimension resources once, at construction; radiusBit is the
     * tighter value used on the right-hand corners picked by changePositionType.
     */
    private var radius = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat, context).toFloat()
    private var radiusBit = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat_bit, context).toFloat()

    init {
        imgContent.setOnClickListener {
            clickListener?.clickImageMessage(message!!, adapterPosition, imgContent)
        }
        progressBar = view.findViewById(R.id.progressBar)
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)
        init()
    }

    override fun getViewContentMain(): ShapeableImageView = imgContent

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun changePositionType() {
        val builder: ShapeAppearanceModel.Builder = imgContent.shapeAppearanceModel.toBuilder()
        // Type 0 rounds all corners fully, 1 tightens bottom-right, 2 tightens both right corners,
        // and 3 tightens top-right. Any other value, or a null message, keeps the current shape
        // because the builder starts from the existing model.
        when (message?.positionType) {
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
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radiusBit)
            }
            2 -> {
                hideTextTime()
                builder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radiusBit)
            }
            3 -> {
                hideTextTime()
                builder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setTopRightCorner(CornerFamily.ROUNDED, radiusBit)
                builder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                builder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
        }
        imgContent.shapeAppearanceModel = builder.build()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        message?.let { message ->
            if (message.widthShow == 0) {
                val sizeSet = AndroidUtils.calculateImageMessageSize(message.ratio)
                message.widthShow = sizeSet[0]
                message.heightShow = sizeSet[1]
            }
            imgContent.layoutParams.width = message.widthShow
            imgContent.layoutParams.height = message.heightShow
            // isUseOriginPath selects originPath over filePath as the source; widthImage and
            // heightImage are passed with it as the image dimensions.
            ImageShowManager.showImageMessage(
                imgContent,
                if (message.isUseOriginPath) message.originPath else message.filePath,
                message.widthImage,
                message.heightImage
            )
            bindProgress(false)
        }
    }
}
