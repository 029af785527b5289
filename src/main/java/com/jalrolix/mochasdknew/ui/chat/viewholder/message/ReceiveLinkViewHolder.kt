/*
 * Shows a received text message whose first URL gets a preview card with site, title and cover
 * image. bindObject renders the tagged text and then either parses cached preview metadata from
 * the message's filePath as JSON, or starts crawlerUrl. A successful crawl writes the metadata
 * JSON back into filePath and saves the message through MessageHandlerImp, so later binds read the
 * cache instead of crawling. The message's isCrawlingUrl flag stops a second crawl while one runs,
 * and the callbacks check that the recycled holder still shows the same message before touching
 * the views.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bigzun.crawlerurl.CrawlerUrlUtil
import com.bigzun.crawlerurl.MetaData
import com.bigzun.crawlerurl.OnCrawlerUrlListener
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.EmoTagTextViewListChat
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

class ReceiveLinkViewHolder : BaseReceiveViewHolder {
    private val layoutContent: View
    private val tvContent: EmoTagTextViewListChat
    private val tvDescription: AppCompatTextView?
    private val tvSite: AppCompatTextView?
    private val ivCover: AppCompatImageView?
    private val progressLoading: ProgressBar?
    private val btnReload: AppCompatImageView?
    private var mClickListener: SmartTextClickListener? = null


    constructor(itemView: View, mClickListener: SmartTextClickListener?) : super(itemView) {
        layoutContent = itemView.findViewById(R.id.layoutContent)
        tvContent = itemView.findViewById(R.id.tvContent)
        tvDescription = itemView.findViewById(R.id.tvDescription)
        tvSite = itemView.findViewById(R.id.tvSite)
        ivCover = itemView.findViewById(R.id.ivCover)
        progressLoading = itemView.findViewById(R.id.progressLoading)
        btnReload = itemView.findViewById(R.id.btnReload)
        tvTime = itemView.findViewById<AppCompatTextView>(R.id.tvTime)
        tvElapsedTime = itemView.findViewById<AppCompatTextView>(R.id.tvElapsedTime)
        init()
        // The listener is stored only after init(), so init() runs while it is still null.
        this.mClickListener = mClickListener
    }

    override fun getViewContentMain(): View = layoutContent

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val item = message
        tvContent.countEmoji = item.fileSize.toInt()
        val link = Utils.getFirstUrl(item.content)
        val clickListener = mClickListener
        // Without a listener, the text is not set and the cover gets no click handler.
        if (clickListener != null) {
            tvContent.setEmoticonWithTag(
                context,
                item.content,
                item.id,
                item,
                item.listTagContent,
                onClickTag,
                clickListener,
                ReceiveLinkViewHolder::class.java
            )
            ivCover?.setOnClickListener {
                // The value 3 is passed through unchanged to the listener as the kind of click.
                clickListener.onSmartTextClick(link, 3)
            }
        }
        // The domain taken from the URL is shown first; setupPreviewUrl replaces it with the host
        // from the metadata.
        tvSite?.text = Utils.getDomain(link)
        // An empty filePath means no preview has been cached for this message yet.
        if (TextUtils.isEmpty(item.filePath)) {
            // A manual retry shows the spinner, hides the button and crawls the same link again.
            btnReload?.setOnClickListener {
                progressLoading?.visibility = View.VISIBLE
                btnReload.visibility = View.GONE
                crawlerUrl(link)
            }
            // This skips a new crawl when one is already running for this message, for example
            // when the row is rebound mid-crawl.
            if(!message.isCrawlingUrl){
                crawlerUrl(link)
            }
        } else {
            btnReload?.setOnClickListener(null)
            btnReload?.visibility = View.GONE
            var data: MetaData? = null
            // Malformed JSON is swallowed and leaves data null, so setupPreviewUrl only hides the
            // spinner.
            try {
                data = GsonProvider.getGsonInstance().fromJson(item.filePath, MetaData::class.java)
            } catch (e: Exception) {

            }
            setupPreviewUrl(data)
        }
    }

    override fun showTextTime() {
        tvTime?.visibility = View.VISIBLE
        tvTime?.text = message.timeMessage
    }

    override fun hideTextTime() {
        super.hideTextTime()
    }

    /**
     * Always hides the spinner; with null data, the site, title and cover are left as they were.
     */
    fun setupPreviewUrl(data: MetaData?) {
        progressLoading?.visibility = View.GONE
        try {
            if (data != null) {
                tvSite?.text = data.host
                if (TextUtils.isEmpty(data.title)) {
                    tvDescription?.visibility = View.GONE
                } else {
                    tvDescription?.visibility = View.VISIBLE
                    tvDescription?.text = data.title
                }
                ImageShowManager.showImageMessage(ivCover, data.imageUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun crawlerUrl(link: String) {
        // The message is captured so that the callbacks update the one that started the crawl,
        // even if the holder is rebound to another message meanwhile.
        val msg = message
        CrawlerUrlUtil.crawlerUrl(link, object : OnCrawlerUrlListener {
            override fun onStartCrawler(link: String) {
                msg.isCrawlingUrl = true
                progressLoading?.visibility = View.VISIBLE
                btnReload?.visibility = View.GONE
                ivCover?.setImageResource(R.color.ms_backgroundItem)
            }

            override fun onCrawlerSuccess(link: String, data: MetaData) {
                try {
                    msg.isCrawlingUrl = false
                    // Stored in the same JSON form that bindObject parses, so the next bind skips
                    // crawling.
                    msg.filePath = GsonProvider.getGsonInstance().toJson(data)
                    MessageHandlerImp.getInstance(itemView.context).updateMessage(msg)
                } catch (e: Exception) {

                }
                // Identity check: the views change only if this holder still shows the crawled
                // message.
                if (message === msg) setupPreviewUrl(data)
            }

            override fun onCrawlerError(link: String, e: Exception) {
                // The flag is cleared before the identity check, so a later bind of this message
                // can crawl again.
                msg.isCrawlingUrl = false
                if (message !== msg) return
                progressLoading?.visibility = View.GONE
                btnReload?.visibility = View.VISIBLE
            }
        })
    }
}
