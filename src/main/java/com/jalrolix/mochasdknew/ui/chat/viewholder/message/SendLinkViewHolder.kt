/*
 * Renders an outgoing text message that contains a link: the text itself plus a preview card
 * (site, title, cover image) for the first URL found. The preview metadata is cached as JSON in
 * the message's filePath. When filePath is empty, bindObject offers a reload button and starts a
 * crawl unless the message is already marked as crawling; otherwise it parses the JSON and shows
 * it directly. crawlerUrl always updates the captured message's flag and saved metadata, but
 * because the holder may be rebound during a crawl, it touches the views only if that same message
 * is still bound. showInfoMessage picks the bubble background by position type and tints it for
 * the selected state.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bigzun.crawlerurl.CrawlerUrlUtil
import com.bigzun.crawlerurl.MetaData
import com.bigzun.crawlerurl.OnCrawlerUrlListener
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.EmoTagTextViewListChat
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

/**
 * mClickListener handles tags, smart text and cover taps. When it is null, tvContent is not filled
 * here and the cover gets no click handler.
 */
open class SendLinkViewHolder(view: View, private var mClickListener: SmartTextClickListener?) :
    BaseSendViewHolder(view) {
    private val layoutContent: ConstraintLayout = view.findViewById(R.id.layoutContent)
    private val tvContent: EmoTagTextViewListChat = view.findViewById(R.id.tvContent)
    /**
     * findViewById gives null when a layout lacks these ids, which is why every use of the preview
     * views is null-checked.
     */
    private val tvDescription: AppCompatTextView? = view.findViewById(R.id.tvDescription)
    private val tvSite: AppCompatTextView? = view.findViewById(R.id.tvSite)
    private val ivCover: AppCompatImageView? = view.findViewById(R.id.ivCover)
    private val progressLoading: ProgressBar? = view.findViewById(R.id.progressLoading)
    private val btnReload: AppCompatImageView? = view.findViewById(R.id.btnReload)

    init {
        init()
        tvTime = view.findViewById(R.id.tvTime)
        tvState = view.findViewById(R.id.tvState)
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)
    }

    override fun getViewContentMain(): ConstraintLayout = layoutContent

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        // The message's fileSize field supplies the emoji count for this text.
        tvContent.countEmoji = message.fileSize.toInt()
        // The first URL in the content drives the site label, the cover click and the crawl; it
        // may be null if none is found.
        val urlPreview = Utils.getFirstUrl(message.content)
        val clickListener = mClickListener
        if (clickListener != null) {
            tvContent.setEmoticonWithTag(
                context,
                message.content,
                message.id,
                message,
                message.listTagContent,
                this.onClickTag,
                clickListener,
                SendLinkViewHolder::class.java
            )
            if (ivCover != null) {
                ivCover.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View) {
                        // Forwards the preview URL to the smart-text listener with type code 3.
                        clickListener.onSmartTextClick(urlPreview, 3)
                    }
                })
            }
        }
        if (tvSite != null) {
            // Shows the domain parsed from the URL first; setupPreviewUrl later replaces it with
            // the crawled host.
            tvSite.text = Utils.getDomain(urlPreview)
        }
        // An empty filePath means no preview metadata has been cached for this message yet.
        if (TextUtils.isEmpty(message.filePath)) {
            if (btnReload != null) {
                // Reload shows the spinner, hides itself and crawls again, without checking
                // isCrawlingUrl.
                btnReload.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View) {
                        if (progressLoading != null) {
                            progressLoading.visibility = View.VISIBLE
                        }
                        btnReload.visibility = View.GONE
                        crawlerUrl(urlPreview)
                    }
                })
            }
            // The flag lives on the message rather than the holder, so rebinding during a running
            // crawl does not start a second request for the same message.
            if (!message.isCrawlingUrl) {
                crawlerUrl(urlPreview)
            }
        } else {
            btnReload?.setOnClickListener(null)
            btnReload?.visibility = View.GONE
            var metaData: MetaData? = null
            // Parse failures are swallowed and leave metaData null; setupPreviewUrl then only
            // hides the spinner.
            try {
                metaData = GsonProvider.gsonInstance.fromJson(
                    message.filePath,
                    MetaData::class.java
                )
            } catch (e: Exception) {
            }
            setupPreviewUrl(metaData)
        }
    }

    override fun showTextTime() {
        if (tvTime != null) {
            tvTime!!.visibility = View.VISIBLE
        }
        if (tvTime != null) {
            tvTime!!.text = message.timeMessage
        }
    }

    override fun hideTextTime() {
        super.hideTextTime()
    }

    /**
     * The show argument is not consulted; when present, the state view is made visible.
     */
    override fun showViewState(show: Boolean) {
        if (tvState != null) tvState!!.visibility = View.VISIBLE
    }

    override fun changePositionType() {
        // Time text is shown for types 0 and 3 (the "alone" and "end" backgrounds in
        // showInfoMessage) and hidden for 1 and 2; other values change nothing.
        when (message.positionType) {
            0 -> showTextTime()
            1 -> hideTextTime()
            2 -> hideTextTime()
            3 -> showTextTime()
            else -> {}
        }
    }

    fun setupPreviewUrl(data: MetaData?) {
        // The spinner is hidden whatever the data. Null data leaves the labels and cover as they
        // are, an empty title hides the description, and errors while filling in are only logged.
        if (progressLoading != null) {
            progressLoading.visibility = View.GONE
        }
        if (data != null) {
            try {
                tvSite?.text = data.host
                if (TextUtils.isEmpty(data.title)) {
                    if (tvDescription != null) {
                        tvDescription.visibility = View.GONE
                    }
                } else {
                    if (tvDescription != null) {
                        tvDescription.visibility = View.VISIBLE
                    }
                    tvDescription?.text = data.title
                }
                ImageShowManager.showImageMessage(ivCover, data.imageUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun crawlerUrl(url: String?) {
        // The message is captured now, and each callback compares it by reference with the
        // currently bound message to detect a rebind.
        val msg = message
        CrawlerUrlUtil.crawlerUrl(url, object : OnCrawlerUrlListener {
            override fun onStartCrawler(url: String?) {
                // The flag is set on the captured message before the rebind check, so it is
                // recorded even if the holder has moved on. The cover is reset to the background
                // colour as a placeholder.
                msg.isCrawlingUrl = true
                if (message !== msg) return
                if (progressLoading != null) progressLoading.visibility = View.VISIBLE
                if (btnReload != null) btnReload.visibility = View.GONE
                if (ivCover != null) ivCover.setImageResource(R.color.ms_backgroundItem)
            }

            override fun onCrawlerSuccess(url: String?, data: MetaData?) {
                try {
                    msg.isCrawlingUrl = false
                    // Saving the metadata as JSON in filePath and persisting the message makes
                    // later binds take the cached branch; any failure here is ignored.
                    msg.filePath = GsonProvider.gsonInstance.toJson(data)
                    MessageHandlerImp.getInstance(itemView.context).updateMessage(msg)
                } catch (e: Exception) {
                }
                if (message === msg) setupPreviewUrl(data)
            }

            override fun onCrawlerError(url: String?, e: Exception) {
                // Clearing the flag lets a later bind retry automatically; the reload button
                // appears only if this message is still shown.
                msg.isCrawlingUrl = false
                if (message !== msg) return
                if (progressLoading != null) progressLoading.visibility = View.GONE
                if (btnReload != null) btnReload.visibility = View.VISIBLE
            }
        })
    }

    override fun showInfoMessage(isShowInfo: Boolean, showTime: Boolean, showText: Boolean) {
        super.showInfoMessage(isShowInfo, showTime, showText)
        // The drawable is chosen by position type, and unknown types fall back to the "alone"
        // shape. mutate() keeps the tint from spreading to other users of the same drawable
        // resource.
        val background: Drawable = when (message.positionType) {
            0 -> AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_alone
            )!!
            1 -> AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_start
            )!!
            2 -> AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_messsage_between
            )!!
            3 -> AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_end
            )!!
            else -> AppCompatResources.getDrawable(
                context,
                R.drawable.ms_bg_send_text_message_alone
            )!!
        }.mutate()
        // The selected colour is used while isShowInfo is set on the message; otherwise the normal
        // send colour is used.
        DrawableCompat.setTint(
            background, if (message.isShowInfo)
                ContextCompat.getColor(context, R.color.ms_color_bg_send_message_selected)
            else ContextCompat.getColor(context, R.color.ms_color_bg_send_message)
        )
        layoutContent.background = background

    }
}
