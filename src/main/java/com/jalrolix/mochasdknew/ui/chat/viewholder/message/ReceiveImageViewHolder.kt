/*
 * Shows a received image message as a rounded chat bubble. The constructor wires the views and a
 * tap handler, and bindObject chooses how to draw the image: an unsized load when the ratio is
 * unknown, a placeholder plus a download request when no local file exists yet, or showImage once
 * filePath is set. changePositionType reshapes the bubble corners from the message's positionType.
 * The message, conversation and clickListener it reads come from BaseReceiveViewHolder.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.shape.CornerFamily
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

open class ReceiveImageViewHolder : BaseReceiveViewHolder {
    private val imgContent: ShapeableImageView
    /**
     * Corner radius in pixels, taken from a dimen resource, for a fully rounded corner.
     */
    private var radius = 0f
    /**
     * Smaller corner radius in pixels, used on the left corners selected by positionType in
     * changePositionType.
     */
    private var radiusBit = 0f

    constructor(itemView: View) : super(itemView) {
        imgContent = itemView.findViewById(R.id.img)
        radius = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat, context).toFloat()
        radiusBit = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat_bit, context).toFloat()
        // Inherited view fields are assigned before init() runs at the end of the constructor.
        progressBar = itemView.findViewById<LinearProgressIndicator>(R.id.progressBar)
        imgContent.setOnClickListener {
            // Conversations of type 2 open the link stored in videoThumb instead of the image viewer
            if (conversation != null && conversation?.type == 2
                && !message.videoThumb.isNullOrEmpty()
            ) {
                clickListener?.clickDeeplink(message.videoThumb)
            } else {
                // The tapped image view is handed over together with the message and its adapter
                // position.
                clickListener?.clickImageMessage(message, adapterPosition, imgContent)
            }
        }
        icResend = itemView.findViewById<AppCompatImageView>(R.id.icResend)
        tvElapsedTime = itemView.findViewById<AppCompatTextView>(R.id.tvElapsedTime)
        // The resend icon is routed to this holder's onClick, which is handled in the base class.
        icResend?.setOnClickListener(this)
        init()
    }

    override fun getViewContentMain(): ShapeableImageView = imgContent

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val item = message
        // A local filePath wins; when it is null, a URL is built from the image domain and
        // directLink, and only the unsized load below uses it.
        var link = item.filePath
        if (link == null) link = UrlConfigHelper.getUrlWithDomain(urlConfigHelper?.domainImageV1, item.directLink)
        // A ratio of 0 means the size is unknown, so the image loads without fixing the view's
        // width and height.
        if (item.ratio == 0f) {
            ImageShowManager.showReceiveMessageImageNonSize(imgContent, link, item)
        } else {
            // A widthShow of 0 means no display size has been computed yet; the result is cached
            // on the message, so rebinding the same item reuses it.
            if (item.widthShow == 0) {
                val arr = AndroidUtils.calculateImageMessageSize(message.ratio)
                item.widthShow = arr[0]
                item.heightShow = arr[1]
            }
            imgContent.layoutParams.width = item.widthShow
            imgContent.layoutParams.height = item.heightShow
            // With a known ratio but no local file, a cropped placeholder is shown, and a download
            // is requested only if one is not already loading for this item.
            if (item.filePath.isNullOrEmpty()) {
                if (!item.isLoading) {
                    clickListener?.requestDownload(item)
                }
                imgContent.scaleType = ImageView.ScaleType.CENTER_CROP
                imgContent.setImageResource(R.drawable.ms_placeholder_image)
            } else {
                showImage()
            }
        }
        // The progress bar is always hidden for received images.
        bindProgress(false)
        bindResendIcon()
    }

    override fun showImage() {
        val message = message
        // The scale type is reset here because the same recycled view may still carry CENTER_CROP
        // from the placeholder.
        imgContent.scaleType = ImageView.ScaleType.FIT_CENTER
        ImageShowManager.showImageMessage(
            imgContent, message.filePath,
            message.widthImage, message.heightImage
        )
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun changePositionType() {
        updateStatusMessage()
        setPadding()
        // Round the bubble corners according to the message's position in its group
        val data = imgContent.shapeAppearanceModel.toBuilder()
        // Example: with positionType 1, three corners use radius and only the bottom-left uses
        // radiusBit; 2 shrinks both left corners, and 3 shrinks only the top-left.
        when (message.positionType) {
            0 -> {
                hideTextTime()
                data.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                data.setTopRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
            }

            1 -> {
                hideTextTime()
                data.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                data.setTopRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomLeftCorner(CornerFamily.ROUNDED, radiusBit)
            }

            3 -> {
                hideTextTime()
                data.setTopLeftCorner(CornerFamily.ROUNDED, radiusBit)
                data.setTopRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
            }

            2 -> {
                hideTextTime()
                data.setTopLeftCorner(CornerFamily.ROUNDED, radiusBit)
                data.setTopRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomRightCorner(CornerFamily.ROUNDED, radius)
                data.setBottomLeftCorner(CornerFamily.ROUNDED, radiusBit)
            }
        }
        // Assigning the built model is what redraws the view with the new corners.
        imgContent.shapeAppearanceModel = data.build()
    }
}
