/*
 * Supplies the pages of a media preview for a list of chat messages. Video-share messages become
 * VideoPreviewViewHolder pages, and all other messages become zoomable PhotoView image pages
 * loaded through Glide. The adapter shares currentIndex and isPopStartAnimation with its holders.
 * Video holders receive both values at bind time, and image loads read them when they finish, so
 * the host should set them before binding. The adapter is itself a SlideListener that forwards
 * slide and dismiss events to slideListener.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import android.graphics.Bitmap
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photo.OnSlideListener
import com.github.chrisbanes.photo.PhotoView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.listener.SlideListener
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import java.lang.ref.WeakReference

class ImagePreviewPageAdapter(var activity: FragmentActivity) : BaseAdapter<Message, BaseViewHolder<Message>>(), SlideListener {

    /**
     * Holders reach the activity only through this reference, and image loads return early once it
     * has been cleared.
     */
    private val weakActivity = WeakReference(activity)
    /**
     * Stays -1 until the host sets it. Image load callbacks compare it with adapterPosition, and
     * it is passed to video holders on every bind.
     */
    var currentIndex = -1
    /**
     * While true, finished image loads never call startPostponedEnter.
     */
    var isPopStartAnimation = false
    private var progressLoading: CircularProgressIndicator? = null

    var itemInteractiveListener: ItemInteractiveListener? = null

    var slideListener: OnSlideListener? = null

    /**
     * Resolved on first access, which throws if the activity reference has already been cleared.
     */
    val paddingImgPlay by lazy {
        Utils.dpToPx(12f, weakActivity.get()!!) }

    /**
     * Also lazy, so the activity must still be alive when this is first read.
     */
    val size by lazy { AndroidUtils.convertDpToPx(R.dimen.ms_size_ic_play_preview, weakActivity.get()!!) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Message> {
        // viewType comes from getItemViewType, so any type other than IMAGE_TYPE builds a video
        // page.
        val layoutRes: BaseViewHolder<Message> =
            if (viewType == IMAGE_TYPE) {
                ImagePreviewViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.ms_fragment_media_viewer, parent, false)
                )
            } else {
                VideoPreviewViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.ms_item_video_preview, parent, false),
                    activity,
                    this
                ).apply {
                    // The listener is copied once at creation, so a listener assigned later never
                    // reaches video holders that already exist.
                    itemInteractiveListener = this@ImagePreviewPageAdapter.itemInteractiveListener
                }
            }
        return layoutRes
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Message>, position: Int) {
        if (holder is VideoPreviewViewHolder) {
            // The video holder gets the current index and animation flag before the base bind
            // runs.
            holder.bindState(currentIndex, isPopStartAnimation)
        }
        super.onBindViewHolder(holder, position)
    }

    /**
     * A null list or a null item falls back to IMAGE_TYPE.
     */
    override fun getItemViewType(position: Int): Int {
        // message type 4 is shown as a video page
        return if (items?.get(position)?.messageType == Message.SHARE_VIDEO)
            VIDEO_TYPE
        else IMAGE_TYPE
    }

    inner class ImagePreviewViewHolder(view: View) : BaseViewHolder<Message>(view) {
        val imgPhoto: PhotoView = view.findViewById(R.id.imgPhoto)

        init {
            // Returns false, so touches are never consumed here and still reach the view's other
            // handlers.
            view.setOnTouchListener { _, _ ->
                imgPhoto.scale
                false
            }
            imgPhoto.setOnClickListener {
                itemInteractiveListener?.onClick(this.adapterPosition)
            }
            // slideListener is read when the holder is created; a later reassignment does not
            // reach existing image holders.
            imgPhoto.setOnSlideListener(slideListener)
        }

        override fun bindObject(item: Message) {
            super.bindObject(item)
            // Resets any zoom left over from the message this recycled holder showed before.
            imgPhoto.scale = 1f
            data?.let { message ->
                val imagePath = if (message.isUseOriginPath) message.originPath else message.filePath
                ViewCompat.setTransitionName(imgPhoto, message.filePath)
                // The transition name always uses filePath, even when originPath is loaded. If the
                // chosen path is null, the URL is domainImageV1 followed by directLink; for
                // example, isUseOriginPath is true and originPath is null.
                showImage(imagePath ?: UrlConfigHelper.getInstance(context).domainImageV1 + message.directLink, message)
            }
        }

        private fun showImage(imagePath: String, message: Message) {
            val activity = weakActivity.get() ?: return

            // A widthShow of 0 means the display size has not been computed. It is derived from
            // the ratio once and stored on the message, so later binds reuse it as the Glide
            // override size.
            if (message.widthShow == 0) {
                val widthHeight = AndroidUtils.calculateImageMessageSize(message.ratio)
                message.widthShow = widthHeight[0]
                message.heightShow = widthHeight[1]
            }
            val requestBuilder = Glide.with(activity)
                .asBitmap()
                .load(imagePath)
                .apply(RequestOptions().apply(ImageShowManager.imageMessageOption).override(message.widthShow, message.heightShow))
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Only the current page resumes the postponed transition, and failure
                        // resumes it as well as success so the enter animation is not held back by
                        // a failed load. Returning false lets Glide apply the error to the view.
                        if (isPopStartAnimation || adapterPosition != currentIndex) return false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            itemInteractiveListener?.startPostponedEnter()
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Same rule as on failure. Returning false lets Glide set the bitmap on
                        // imgPhoto itself.
                        if (isPopStartAnimation || adapterPosition != currentIndex) return false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            itemInteractiveListener?.startPostponedEnter()
                        }
                        return false
                    }
                })

            requestBuilder.into(imgPhoto)
        }

        fun loadFullBitmap() {
            // Prefers originPath unless it is null or empty. If the fallback filePath is also
            // null, nothing is loaded.
            val imagePath = if (data?.originPath.isNullOrEmpty()) {
                data?.filePath
            } else {
                data?.originPath
            } ?: return
            val activity = weakActivity.get()
            // Glide.with on a destroyed activity would fail, so the load is skipped.
            if (activity == null || activity.isDestroyed) {
                return
            }
            val requestBuilder = Glide.with(activity)
                .asBitmap()
                .load(imagePath)
                .apply(RequestOptions().override(PhoneSizeHolder.widthPixels, PhoneSizeHolder.heightPixels).skipMemoryCache(true))
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })
                .transition(BitmapTransitionOptions.withCrossFade())

            requestBuilder.into(imgPhoto)
        }

        private fun showProgress(show: Boolean) {
            if (show) {
                if (progressLoading == null) {
                    progressLoading = CircularProgressIndicator(context).apply {
                        val params = FrameLayout.LayoutParams(size, size)
                        params.gravity = Gravity.CENTER
                        layoutParams = params
                        isIndeterminate = true
                        trackCornerRadius = AndroidUtils.convertDpToPx(
                            R.dimen.ms_radius_track_switch,
                            this.context
                        )
                        setIndicatorColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                        AndroidUtils.convertDpToPx(R.dimen.ms_padding_ic_play_preview, this.context).let {
                            setPadding(it, it, it, it)
                        }
                    }
                    ((itemView as ViewGroup).addView(progressLoading))
                } else {
                    progressLoading?.visibility = View.VISIBLE
                }
            } else {
                progressLoading?.visibility = View.GONE
            }
        }
    }

    /**
     * Implemented by the host of the preview. onClick gets the tapped image page's adapter
     * position.
     */
    interface ItemInteractiveListener {
        /**
         * call when the image load finishes. use postpone enter animation
         */
        fun startPostponedEnter()
        fun onClick(position: Int)
        fun clickIconPlay(position: Int, item: Message)
    }

    /**
     * The adapter passes itself to each video holder it creates. These overrides forward slide
     * progress and dismissal to slideListener, and do nothing when it is null.
     */
    override fun onSlide(offset: Float) {
        slideListener?.onSlide(offset)
    }

    override fun onDismiss() {
        slideListener?.onDismiss()
    }
    companion object {
        /**
         * Used only as view-type keys, so the two values just need to differ.
         */
        private const val IMAGE_TYPE = 2
        private const val VIDEO_TYPE = 1
    }
}
