/*
 * Builds the row for an outgoing sticker message in code inside a ConstraintLayout. The image is
 * added in the constructor, while the resend icon, progress bar, "touch to download" text and
 * state text are each created on first need and reused on later binds. bindObject asks
 * StickerManager where the picture comes from: the sticker URL when sticker data isn't ready or
 * the collection isn't downloaded, otherwise a sticker from the downloaded collection. Views are
 * stacked by rewiring constraints: image, then download text if present, then state text pinned to
 * the parent bottom. A tap on the download text asks the click listener to act on the sticker's
 * collection, and taps on the image are ignored.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

class SendStickerViewHolder(rootView: ConstraintLayout) : BaseSendViewHolder(rootView) {

    private lateinit var img: AppCompatImageView
    private var tvDownload: AppCompatTextView? = null
    /**
     * Same dimension as the constructor's local size, kept as a field so bindObject can pass it as
     * both width and height when loading the picture.
     */
    private val sizeSticker: Int = AndroidUtils.convertDpToPx(R.dimen.ms_sticker_voice_message_size, context)

    init {
        val size: Int = AndroidUtils.convertDpToPx(R.dimen.ms_sticker_voice_message_size, context)
        img = AppCompatImageView(context).apply {
            id = R.id.img
            val param: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(size, size)
            param.apply {
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_message_other_size, context)
                rightMargin = AndroidUtils.convertDpToPx(R.dimen.ms_send_message_margin_right, context)
                // Left and right are both tied to the parent, so a bias of 1 pushes the fixed-size
                // image to the right edge, with the margins as its limits.
                horizontalBias = 1f
                topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, context)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
            layoutParams = param
        }
        rootView.addView(img)
        // Runs after img is in rootView, so img exists when init() runs.
        init()
    }

    override fun bindResendIcon() {
        //icon Resend
        if (message.isFailure && icResend == null) {
            icResend = AppCompatImageView(
                ContextThemeWrapper(context, R.style.MSReceiveIconReloadStyle), null, 0
            ).apply {
                id = R.id.icResend
                val size: Int = AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_reload, context)
                val param = ConstraintLayout.LayoutParams(size, size)
                itemView.let {
                    param.apply {
                        rightToLeft = R.id.img
                        bottomToBottom = R.id.img
                    }
                    layoutParams = param
                    (it as ViewGroup).addView(this)
                }
            }
        }
        super.bindResendIcon()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)

        message?.let { chatMessage ->
            //sticker data not ready => load sticker online
            if (!StickerManager.instance.isDataReady) {
                showTextDownload(false)
                ImageShowManager.loadImageOnline(img, chatMessage.getStickerUrl(context), sizeSticker, sizeSticker)
                clickListener?.stickerCollectionAction(-1L, 3)
                return
            }
            // fileName holds the collection id; a null fileName is looked up as -10L, and a
            // non-numeric one makes toLong throw NumberFormatException.
            val stickerCollection = StickerManager.instance.getStickerCollection(
                chatMessage.fileName?.toLong() ?: -10L
            )
            // A missing or not-yet-downloaded collection still shows the sticker online, plus the
            // prompt to download it.
            if (stickerCollection == null || stickerCollection.downloaded <= 0) {
                //collection missing or not downloaded => offer download
                showTextDownload(true)
                ImageShowManager.loadImageOnline(img, chatMessage.getStickerUrl(context), sizeSticker, sizeSticker)
            } else {
                showTextDownload(false)
                // duration is used as the sticker's index inside the collection, truncated to Int.
                ImageShowManager.showStickerLocal(
                    img,
                    stickerCollection.getSticker(chatMessage.duration.toInt()),
                    sizeSticker
                )
            }
        }
    }

    override fun bindProgress(show: Boolean) {
        //process progress
        if (message.isLoading && progressBar == null) {
            // Created once, the first time the message is loading: a 1 dp bar whose width is set
            // by its constraints (MATCH_CONSTRAINT), spanning img with 5 dp inset on each side and
            // 5 dp above img's bottom.
            progressBar = LinearProgressIndicator(
                ContextThemeWrapper(context, R.style.MSHorizontalProgressStyle_ProgressMessage), null, 0
            ).apply {
                val param =
                    ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, Utils.dpToPx(1f, context))
                param.apply {
                    val paddingBottom: Int = Utils.dpToPx(5f, context)
                    bottomToBottom = R.id.img
                    leftToLeft = R.id.img
                    rightToRight = R.id.img
                    bottomMargin = paddingBottom
                    leftMargin = paddingBottom
                    rightMargin = paddingBottom
                }

                layoutParams = param
                itemView.let {
                    (it as ViewGroup).addView(this)
                }
            }
        }
        super.bindProgress(show)
    }

    override fun getViewContentMain(): AppCompatImageView {
        return img
    }

    /**
     * Left empty so the position params set in the constructor are not replaced.
     */
    override fun changePositionType(){
        //don't change position type, we always set param of position type one time
    }

    /**
     * Once the download text exists it counts as the bottom view even while GONE, so the state
     * text stays anchored below it.
     */
    override fun getBottomView(): View {
        return tvDownload ?: getViewContentMain()
    }

    /**
     * The first call with true slots the text between img and the state text: img's bottom now
     * points to the text's top, and the text's top points to img's bottom. If tvState exists, its
     * top is moved under the text; if not, the text ends at the parent bottom. Later calls only
     * toggle VISIBLE or GONE.
     */
    fun showTextDownload(show: Boolean) {
        if (show) {
            if (tvDownload == null) {
                tvDownload = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content)).apply {
                    // A generated id lets constraints reference this view and lets onClick
                    // recognise it.
                    id = View.generateViewId()
                    val param = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                        rightToRight = img.id
                        topToBottom = img.id
                        (img.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                        (img.layoutParams as ConstraintLayout.LayoutParams).bottomToTop = id
                        if (tvState == null) {
                            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        } else {
                            tvState?.layoutParams?.let {
                                (it as ConstraintLayout.LayoutParams).topToBottom = id
                            }
                        }
                    }
                    layoutParams = param
                    rootViewMessage?.addView(this)
                    setText(R.string.ms_touch_to_download)
                    setOnClickListener(this@SendStickerViewHolder)
                }
            }
            tvDownload?.visibility = View.VISIBLE
        } else {
            tvDownload?.visibility = View.GONE
        }
    }

    /**
     * The first call creates the state text under getBottomView(), ends it at the parent bottom,
     * and turns the bottom view's bottom-to-parent link into a bottom-to-top link to this text.
     * Height is 1 px when show is true and 26 dp when false; later calls change only that height.
     */
    override fun showViewState(show: Boolean) {
        if (tvState == null) {
            tvState = AppCompatTextView(android.view.ContextThemeWrapper(context, R.style.MSTextView_Content_Description_Small)).apply stateView@{
                id = ViewCompat.generateViewId()
                val param: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    if (show) 1 else Utils.dpToPx(26f, context)
                ).apply {
                    rightMargin = Utils.dpToPx(1f, context)
                    rightToRight = getViewContentMain().id
                    if (getBottomView().layoutParams != null) {
                        (getBottomView().layoutParams as ConstraintLayout.LayoutParams).apply {
                            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                            bottomToTop = this@stateView.id
                        }
                    }
                    topToBottom = getBottomView().id
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
                layoutParams = param
                setPadding(0, AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, context), 0, 0)
                itemView.let {
                    (it as ViewGroup).addView(this)
                }
            }
        } else {
            if (show) {
                tvState?.layoutParams?.height = 1
                // Setting the same params object again makes the view apply the new height with a
                // fresh layout pass.
                tvState?.layoutParams = tvState?.layoutParams
            } else {
                tvState?.layoutParams?.height = Utils.dpToPx(26f, context)
                tvState?.layoutParams = tvState?.layoutParams
            }
        }
    }

    /**
     * A tap on the download text sends the collection id with action 0; fileName!! throws if
     * fileName is null. Taps on img do nothing, and any other view falls through to the
     * superclass.
     */
    override fun onClick(v: View?) {
        if (v?.id == tvDownload?.id) {
            clickListener?.stickerCollectionAction(message.fileName!!.toLong(), 0)
        } else if (v?.id != img.id) {
            super.onClick(v)
        }
    }
}
