/*
 * Shows a received sticker in an image view that is built in code and added to the
 * ConstraintLayout root as a square whose side comes from a dimension resource. The resend icon,
 * the linear progress bar and the "touch to download" label are each created the first time they
 * are needed, then reused, and are pinned to the image by constraints. bindObject picks the image
 * source. If sticker data is not ready, it loads the image online and notifies the listener. If
 * the sticker's collection is downloaded, it draws the sticker locally. Otherwise it loads the
 * image online and shows the download label. A tap on that label asks the listener to act on the
 * collection id taken from the message's fileName.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple

class ReceiveStickerViewHolder(viewRoot: ConstraintLayout) : BaseReceiveViewHolder(viewRoot) {
    private val img: AppCompatImageView
    private var tvDownload: AppCompatTextView? = null
    override fun getViewContentMain(): AppCompatImageView = img
    private val sizeSticker: Int

    init {
        // This is the side length in pixels, used for both width and height of the image and for
        // online loads.
        sizeSticker = AndroidUtils.convertDpToPx(R.dimen.ms_sticker_voice_message_size, context)
        img = AppCompatImageView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
            // The fixed id lets the resend icon, progress bar and label constrain to the image and
            // lets onClick recognise it.
            id = R.id.img
            layoutParams = LayoutParams(sizeSticker, sizeSticker).apply {
                leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, context)
                // A value of 0 is ConstraintLayout's parent id, so the image is pinned to the
                // parent's top-left.
                topToTop = 0
                leftToLeft = 0
                topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, context)
            }
            viewRoot.addView(this)
        }
        // Called after img exists, so the image view is in place before init() runs.
        init()
    }

    override fun viewBottom(): View {
        // Once the label has been created, it counts as the bottom view even while it is hidden.
        return tvDownload ?: img
    }

    override fun setBgContent() {}

    override fun bindResendIcon() {
        // The icon is built only for a failed message and only once, then reused on later binds.
        if (message!!.isFailure && icResend == null) {
            icResend = AppCompatImageView(
                    ContextThemeWrapper(context, R.style.MSReceiveIconReloadStyle),
                    null, 0
            ).apply {
                id = R.id.icResend
                layoutParams = LayoutParams(
                        AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_reload, context),
                        AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_reload, context)
                ).apply {
                    bottomToBottom = img.id
                    leftToRight = img.id
                }
            }
            (itemView as ViewGroup).addView(icResend as View)
        }
        super.bindResendIcon()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val message = message ?: return
        // While sticker data is not ready, the image comes from its URL and the listener gets
        // collection -1 with action 3.
        if (!StickerManager.instance.isDataReady) {
            showTextDownload(false)
            ImageShowManager.loadImageOnline(img, message.getStickerUrl(context), sizeSticker, sizeSticker)
            clickListener?.stickerCollectionAction(-1, 3)
            return
        }
        var collection = StickerManager.instance
                .getStickerCollection(message.fileName?.toLong()
                        ?: -10L)
        // A collection counts as available only when its downloaded value is above zero.
        if (collection != null && collection.downloaded > 0) {
            showTextDownload(false)
            // The sticker inside the collection is picked by the message's duration, used as an
            // index.
            ImageShowManager.showStickerLocal(img, collection.getSticker(message.duration.toInt()), img.layoutParams.width)
        } else {
            showTextDownload(true)
            ImageShowManager.loadImageOnline(img, message.getStickerUrl(context), sizeSticker, sizeSticker)
        }
    }

    override fun bindProgress(animation: Boolean) {
        // The bar is created once, on the first bind where the message is loading.
        if (message!!.isLoading && progressBar == null) {
            progressBar = LinearProgressIndicator(
                    ContextThemeWrapper(context, R.style.MSHorizontalProgressStyle_ProgressMessage), null, 0).apply {
                // Width 0 with left and right constraints stretches the 1dp bar across the image,
                // inset by 5dp on each side.
                layoutParams = LayoutParams(0,
                        Utils.dpToPx(1f, context)
                ).apply {
                    bottomToBottom = img.id
                    leftToLeft = img.id
                    rightToRight = img.id

                    bottomMargin = Utils.dpToPx(5f, context)
                    leftMargin = Utils.dpToPx(5f, context)
                    rightMargin = Utils.dpToPx(5f, context)
                }
            }
            (itemView as ViewGroup).addView(progressBar as View)
        }
        super.bindProgress(animation)
    }

    fun showTextDownload(isShow: Boolean) {
        if (isShow) {
            if (tvDownload == null) {
                tvDownload = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content)).apply {
                    // A generated id lets onClick tell the label apart from other views.
                    id = View.generateViewId()
                    layoutParams = LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftToLeft = img.id
                        topToBottom = img.id
                        topMargin = Utils.dpToPx(5f, context)
                        leftMargin = Utils.dpToPx(5f, context)
                        imgAvatar?.layoutParams?.let {
                            (it as LayoutParams).bottomToBottom = id
                        }
                    }
                    setText(R.string.ms_touch_to_download)
                    setOnClickListener(this@ReceiveStickerViewHolder)
                    Utils.dpToPx(5f, context).let {
                        setPadding(0, it, it, 0)
                    }
                    // The label is added to rootViewMessage rather than itemView, and only when
                    // that view is non-null.
                    rootViewMessage?.addView(this)
                    addRipple(this)
                }
            }
            tvDownload?.visibility = View.VISIBLE
        } else {
            tvDownload?.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == tvDownload?.id) {
            // Sends the parsed collection id with action 0; a non-numeric fileName throws here
            // too.
            message?.fileName?.toLong()?.let { clickListener?.stickerCollectionAction(it, 0) }
        } else if (view?.id == img.id) {
            // clicks on the sticker image itself are ignored
        } else {
            super.onClick(view)
        }
    }
}
