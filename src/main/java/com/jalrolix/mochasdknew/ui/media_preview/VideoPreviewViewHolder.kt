/*
 * Shows one video message as a page of a media preview pager: the video thumbnail, a play or pause
 * icon and, when asked, a player view and a buffering spinner on top. The adapter first passes
 * currentIndex and isPopStartAnimation through bindState. Then bindObject loads the thumbnail with
 * Glide, and however the load ends, the page at currentIndex resumes the postponed enter
 * transition once. bindPlayerView attaches a player and removePlayerView detaches it. The
 * isShowControl flag, set by toggleShowUIControl, decides whether showStateBuffering may show or
 * hide the play icon.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.listener.SlideListener
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.widget.FrameLayoutVerticalDraggable
import java.lang.ref.WeakReference

class VideoPreviewViewHolder(
    view: View, activity: FragmentActivity,
    slideListener: SlideListener
) : BaseViewHolder<Message>(view) {

    val img: AppCompatImageView
    private val rootView: FrameLayoutVerticalDraggable
    private var imgPlay: AppCompatImageView
    private var progressBuffering: CircularProgressIndicator? = null
    private var isShowControl = true
    private var playerView: PlayerView? = null
    var itemInteractiveListener: ImagePreviewPageAdapter.ItemInteractiveListener? = null
    var currentIndex = -1
    var isPopStartAnimation = false

    /**
     * A weak reference does not keep the activity alive; once it has been cleared, bindObject
     * skips the thumbnail load entirely.
     */
    private val weakActivity: WeakReference<FragmentActivity> = WeakReference(activity)

    init {
        rootView = itemView as FrameLayoutVerticalDraggable
        rootView.slideListener = slideListener
        img = view.findViewById(R.id.imgPhoto)
        imgPlay = view.findViewById(R.id.icPLay)

        // Both clicks report adapterPosition; the play icon also passes the bound message, and
        // data!! throws if it is tapped before any message has been bound.
        rootView.setOnClickListener { itemInteractiveListener?.onClick(adapterPosition) }
        imgPlay.setOnClickListener { itemInteractiveListener?.clickIconPlay(adapterPosition, data!!) }
    }

    override fun bindObject(message: Message) {
        super.bindObject(message)
        data?.apply {
            // Prefers the locally stored thumbnail and falls back to the remote one.
            val thumb: String? = videoThumbLocal ?: videoThumb
            // The file path becomes the shared-element transition name of the thumbnail image.
            ViewCompat.setTransitionName(img, filePath)
            weakActivity.get()?.let {
                Glide.with(it)
                    .load(thumb)
                    .apply(
                        RequestOptions()
                            .apply(ImageShowManager.imageMessageOption)
                            .override(widthShow, heightShow)
                    )
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?, model: Any?,
                            target: Target<Drawable>?, isFirstResource: Boolean
                        ): Boolean {
                            // Only the page at currentIndex, and only while the flag is false,
                            // starts the postponed enter transition. Setting the flag first means
                            // a later load for the same page does nothing. A failed load starts it
                            // too, so the transition does not keep waiting. Below Lollipop the
                            // flag stays false.
                            if (!isPopStartAnimation) {
                                if (adapterPosition == currentIndex) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        isPopStartAnimation = true
                                        itemInteractiveListener?.startPostponedEnter()
                                    }
                                }
                            }
                            // Returning false leaves Glide's default handling in place: the target
                            // still gets the error drawable or the loaded image.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?, model: Any?,
                            target: Target<Drawable>?, dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (!isPopStartAnimation) {
                                if (adapterPosition == currentIndex)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        isPopStartAnimation = true
                                        itemInteractiveListener?.startPostponedEnter()
                                    }
                            }
                            return false
                        }
                    })
                    .into(img)
            }
        }
    }

    fun hideButtonPlay() {
        imgPlay?.visibility = View.GONE
    }

    fun changeState() {
        if (data?.isPlaying == true) {
            imgPlay?.setImageResource(R.drawable.ms_ic_pause)
        } else {
            imgPlay?.setImageResource(R.drawable.ms_ic_play)
        }
    }

    fun bindState(currentIndex: Int, isPopStartAnimation: Boolean) {
        this.currentIndex = currentIndex
        this.isPopStartAnimation = isPopStartAnimation
    }

    fun hideControlLayout() {
    }

    fun bindPlayerView(playerView: PlayerView) {
        // A holder keeps at most one player view, and further calls are ignored until
        // removePlayerView clears the field. Index 0 places the player beneath img and imgPlay, so
        // the thumbnail covers it until hideThumbImage fades it out.
        if(this.playerView != null) return
        this.playerView = playerView
        rootView.addView(playerView, 0)
    }

    fun hideThumbImage() {
        if (img.visibility == View.VISIBLE)
            img.apply {
                // Fades out over 200 ms, then hides the view and resets alpha to 1, so a later
                // showThumbImageView shows it fully opaque.
                animate().alpha(0f).setDuration(200).withEndAction {
                    visibility = View.GONE
                    alpha = 1f
                }.start()
            }
    }

    fun showThumbImageView() {
        img.visibility = View.VISIBLE
    }

    fun removePlayerView() {
        playerView?.apply {
            this@VideoPreviewViewHolder.rootView.removeView(playerView)
        }
        playerView = null
    }

    fun toggleShowUIControl(isShowControl: Boolean) {
        if (isShowControl) {
            imgPlay.visibility = View.VISIBLE
        } else {
            imgPlay.visibility = View.GONE
        }
        // Stored so that showStateBuffering leaves the play icon alone while controls are hidden.
        this.isShowControl = isShowControl
    }

    fun showStateBuffering(isShow: Boolean) {
        if (isShow) {
            // Built on first use, centred and sized to imgPlay, with imgPlay's top padding on all
            // four sides; later calls only toggle its visibility.
            if (progressBuffering == null) {
                val pb = CircularProgressIndicator(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        imgPlay.width,
                        imgPlay.height
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    isIndeterminate = true
                    trackCornerRadius = AndroidUtils.convertDpToPx(R.dimen.ms_radius_track_switch, context)
                    setIndicatorColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                }
                val padding = imgPlay.paddingTop
                pb.setPadding(padding, padding, padding, padding)
                pb.setBackgroundResource(R.drawable.ms_bg_circuler_progress_buffer)
                this.progressBuffering = pb
                rootView.addView(this.progressBuffering)
            } else {
                progressBuffering?.visibility = View.VISIBLE
            }
            // While buffering, the spinner takes the place of the play icon, but only when
            // controls are showing.
            if (isShowControl)
                imgPlay.visibility = View.GONE
        } else {
            if (isShowControl)
                imgPlay.visibility = View.VISIBLE
            progressBuffering?.visibility = View.GONE
        }

    }
}
