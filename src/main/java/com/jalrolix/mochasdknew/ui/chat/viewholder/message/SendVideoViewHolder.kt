/*
 * Shows a sent video message as a thumbnail with its duration, a play icon and an upload progress
 * bar. When a message is bound, bindObject sizes the thumbnail, loads the local thumbnail image,
 * sets the progress state and fills in the duration. changePositionType rounds the thumbnail
 * corners according to the message's positionType. A tap on the thumbnail or the play icon is
 * passed to the click listener as a request to open the video, and any other tap goes to the base
 * class.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.annotation.SuppressLint
import android.os.Build
import android.util.TypedValue
import android.view.View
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

open class SendVideoViewHolder(view: View) : BaseSendViewHolder(view) {

    /**
     * Both corner radii are converted from dimension resources once per holder; radius is the
     * normal corner and radiusBit is the alternate one that changePositionType uses on chosen
     * corners.
     */
    private var radius: Float = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat, context).toFloat()
    private var radiusBit: Float = Utils.convertDpToPx(R.dimen.ms_radius_bg_chat_bit, context).toFloat()

    val imgThumb: ShapeableImageView = view.findViewById(R.id.imgThumb)
    private val tvDuration: AppCompatTextView = view.findViewById(R.id.tvDuration)
    private val icPLay: AppCompatImageView = view.findViewById(R.id.icPlayVideo)

    override fun getViewContentMain(): ShapeableImageView {
        return imgThumb
    }

    init {
        // progressBar is assigned before init() runs, and the property initializers above have
        // already run, so init() and later binds can use all of these views.
        progressBar = view.findViewById<LinearProgressIndicator>(R.id.progressBar)
        init()
    }

    override fun init() {
        super.init()
        imgThumb.setOnClickListener(this)
        icPLay.setOnClickListener(this)
        // Duration text size follows the user's font setting: with fontSize 2 the text is 12 + 2 =
        // 14sp.
        tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, (12 + settingHandler.fontSize).toFloat())
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun changePositionType() {
        setPadding()
        // Starting from the current shape model means a positionType outside 0 to 3 matches no
        // branch and keeps the corners the view already has.
        val shapeAppearanceModelBuilder = imgThumb.shapeAppearanceModel.toBuilder()
        when(message.positionType){
            // Type 2 uses radiusBit on both right corners, type 1 only on the bottom-right, type 3
            // only on the top-right, and type 0 uses radius on all four.
            2 ->{
                shapeAppearanceModelBuilder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setTopRightCorner(CornerFamily.ROUNDED, radiusBit)
                shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, radiusBit)
            }
            1 ->{
                shapeAppearanceModelBuilder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, radiusBit)
            }
            3 ->{
                shapeAppearanceModelBuilder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setTopRightCorner(CornerFamily.ROUNDED, radiusBit)
                shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
            0 ->{
                shapeAppearanceModelBuilder.setTopLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setTopRightCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, radius)
            }
        }
        imgThumb.shapeAppearanceModel = shapeAppearanceModelBuilder.build()
    }

    override fun bindObject(obj: DataMessageAdapter<Any>) {
        super.bindObject(obj)
        if (message != null) {
            // A widthShow of 0 means no display size is stored yet; the size is computed from the
            // ratio once and saved on the message, so later binds reuse it.
            if(message.widthShow == 0){
                val arg = AndroidUtils.calculateImageMessageSize(message.ratio)
                message.widthShow = arg[0]
                message.heightShow = arg[1]
            }
            imgThumb.layoutParams.width = message.widthShow
            imgThumb.layoutParams.height = message.heightShow
            // The image is requested at the original widthImage and heightImage, while the view
            // itself is sized to widthShow and heightShow.
            ImageShowManager.showImageMessage(imgThumb, message.videoThumbLocal, message.widthImage, message.heightImage)

            // Progress is set without animation here so that a recycled holder shows the new
            // message's state at once.
            bindProgress(false)
            tvDuration.text = message.timeDuration
        }

    }

    override fun bindProgress(animate: Boolean) {
        // A statePreSend of 1 shows an indeterminate bar, isLoading shows a determinate bar at
        // message.progress, and any other state hides the bar.
        if (message.statePreSend == 1) {
            progressBar?.isIndeterminate = true
            progressBar?.visibility = View.VISIBLE
        } else if (message.isLoading) {
            progressBar?.isIndeterminate = false
            progressBar?.visibility = View.VISIBLE
            // The setProgress overload that takes an animate flag exists only from API 24 (N);
            // older versions set the value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar?.setProgress(message.progress, animate)
            } else {
                progressBar?.progress = message.progress
            }
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        // The non-null assertion throws if onClick is called with a null view.
        when (view!!.id) {
            R.id.imgThumb, R.id.icPlayVideo ->{
                clickListener?.clickOpenVideo(message, adapterPosition, imgThumb)
            }
            else ->{
                super.onClick(view)
            }
        }
    }
}
