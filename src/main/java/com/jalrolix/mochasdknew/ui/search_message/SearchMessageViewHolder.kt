/*
 * Fills one search-result row from a Message: the sender name (or number) as the title, the
 * formatted time, the content with the search key highlighted, and an avatar loaded by
 * conversation key. bindObject hands the item to the base class first and then reads it back from
 * data, so super.bindObject must run before any field is filled. Taps on the content area go to
 * the delegate.
 */
package com.jalrolix.mochasdknew.ui.search_message

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.RoundedImageView

class SearchMessageViewHolder(v: View, val listener: SearchMessageAdapter.Delegate?) :
    BaseViewHolder<Message>(v) {
    val layoutContent: View = v.findViewById(R.id.layoutContent)
    private val ivAvatar: RoundedImageView = v.findViewById(R.id.ivAvatar)
    private val tvTitle: AppCompatTextView = v.findViewById(R.id.tvTitle)
    private val tvTime: AppCompatTextView = v.findViewById(R.id.tvTime)
    private val tvContent: AppCompatTextView = v.findViewById(R.id.tvContent)

    override fun bindObject(message: Message) {
        super.bindObject(message)
        layoutContent.setOnClickListener {
            // adapterPosition is read when the tap happens, not when the row is bound, so it
            // follows later moves in the list; with a null listener the tap does nothing.
            listener?.click(adapterPosition, message)
        }
        // If data is null, none of the views below are set.
        data?.let { message ->
            tvTitle.text = message.senderName ?: message.senderNumber
            tvTime.text = Utils.formatCommonTime(layoutContent.context, message.time)
            setTitleTextView(
                tvContent,
                message.content ?: "",
                message.keySearchMessage
            )
            AvatarLoaderManager.getInstance()
                .showAvatarUser(
                    ivAvatar,
                    message.conversationKey.toString()
                )
        }
    }

    /**
     * Shows [source] in [view], highlighting the first case-insensitive match of [key].
     */
    private fun setTitleTextView(
        view: TextView,
        source: String,
        key: String?
    ) {
        // An empty source returns without setting the view, so a reused row keeps its previous
        // content text.
        if (TextUtils.isEmpty(source)) {
            return
        }
        if (!TextUtils.isEmpty(key)) {
            val length: Int = key!!.length
            val lowerSource: String = source.toLowerCase()
            val lowerKey: String = key.toLowerCase()
            // Lowercasing both strings makes the match ignore case; for example, source "Hello
            // World" and key "world" give index 6, so the spans cover 6 to 11.
            val index: Int = lowerSource.indexOf(lowerKey)
            // The span end comes from the key's length; this check keeps it within the original
            // source.
            if (index >= 0 && index + length <= source.length) {
                val sb: Spannable = SpannableStringBuilder(source)
                sb.setSpan(
                    StyleSpan(Typeface.BOLD),
                    index,
                    index + length,
                    0
                )

                sb.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            view.context,
                            R.color.ms_colorTextContact
                        )
                    ),
                    index,
                    index + length,
                    0
                )
                view.text = sb
            } else {
                view.text = source
            }
        } else {
            view.text = source
        }
    }
}
