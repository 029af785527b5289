/*
 * Builds the RecyclerView view holder for one chat message row, choosing a layout and holder class
 * from an integer view type. createMessageViewHolder maps the type to one private builder, which
 * either inflates an XML layout through inInflateView or assembles a small view tree in code. It
 * then stamps the factory's conversation and urlConfigHelper onto the holder before returning it.
 * Sent and received messages, and their plain and reply forms, each have their own builder. The
 * only state is the three constructor values, and every holder made by one factory shares them.
 */
package com.jalrolix.mochasdknew.factory

import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveCallViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveContactReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveContactViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveDeeplinkViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveFileReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveFileViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveLinkViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveLocationReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveLocationViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveRecallViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveRecordReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveRecordViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveStickerViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveTextReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendCallViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendContactReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendContactViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendFileReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendFileViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendImageReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendImageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendLinkViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendLocationReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendLocationViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecallViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecordAudioViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecordReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendStickerViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendVideoReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendVideoViewHolder
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

/**
 * The inflater, URL helper and conversation are fixed for the factory's lifetime, so every holder
 * it creates gets the same conversation reference, which may be null.
 */
class MessageViewHolderFactory(
    private val inflater: LayoutInflater,
    private val urlConfigHelper: UrlConfigHelper,
    private val conversation: Conversation?
) {

    /**
     * Returns a new holder for viewType with the row view created under viewGroup. Only the text
     * and link builders receive listener; the other builders ignore it.
     */
    fun createMessageViewHolder(
        viewType: Int,
        viewGroup: ViewGroup,
        listener: SmartTextClickListener?
    ): BaseMessageViewHolder {
        // Each branch must return something assignable to BaseMessageViewHolder, so builders that
        // declare a narrower return type still fit here.
        val viewHolder =
            when (viewType) {
                // Types 10 to 17 are plain sent messages. Each number selects exactly one builder
                // and one layout resource.
                10 -> createSendTextViewHolder(viewGroup, listener)
                11 -> createSendImageViewHolder(viewGroup)
                12 -> createSendFileViewHolder(viewGroup)
                13 -> createRecordViewHolder(viewGroup)
                14 -> createSendContactViewHolder(viewGroup)
                15 -> createSendLocationViewHolder(viewGroup)
                16 -> createSendVideoViewHolder(viewGroup)
                17 -> createSendCallViewHolder(viewGroup)

                // Types 18 to 24 are the sent reply forms of 10 to 16 in the same order, and 25 is
                // a sent recall row. Type 18 requires a non-null listener: its builder uses !!, so
                // a null listener throws NullPointerException here.
                18 -> createSendReplyTextViewHolder(viewGroup, listener)
                19 -> createSendImageReplyViewHolder(viewGroup)
                20 -> createSendFileReplyViewHolder(viewGroup)
                21 -> createRecordReplyViewHolder(viewGroup)
                22 -> createSendContactReplyViewHolder(viewGroup)
                23 -> createSendLocationReplyViewHolder(viewGroup)
                24 -> createSendVideoReplyViewHolder(viewGroup)
                25 -> createSendRecallMessage(viewGroup)

                // Types 40 to 47 are plain received messages. They mirror the sent block at an
                // offset of 30, so 10 maps to 40 and 17 maps to 47.
                40 -> createReceiveTextViewHolder(viewGroup, listener)
                // Types 41 and 102 both produce a received image holder with the same layout.
                41, 102 -> createReceiveImageViewHolder(viewGroup)
                42 -> createReceiveFileViewHolder(viewGroup)
                43 -> createReceiveRecordViewHolder(viewGroup)
                44 -> createReceiveContactViewHolder(viewGroup)
                45 -> createReceiveLocationViewHolder(viewGroup)
                46 -> createReceiveVideoViewHolder(viewGroup)
                47 -> createReceiveCallViewHolder(viewGroup)

                // Types 48 to 54 are received replies and 55 is a received recall row. They mirror
                // 18 to 25 at the same offset of 30.
                48 -> createReceiveTextReplyViewHolder(viewGroup, listener)
                49 -> createReceiveImageReplyViewHolder(viewGroup)
                50 -> createReceiveFileReplyViewHolder(viewGroup)
                51 -> createReceiveRecordReplyViewHolder(viewGroup)
                52 -> createReceiveContactReplyViewHolder(viewGroup)
                53 -> createReceiveLocationReplyViewHolder(
                    viewGroup
                )
                54 -> createReceiveVideoreplyViewHolder(viewGroup)
                55 -> createReceiveRecallMessage(viewGroup)

                // The link types sit outside the contiguous ranges: 28 is sent and 56 is received.
                // Both forward the listener.
                28 -> createSendLinkViewHolder(viewGroup, listener)
                56 -> createReceiveLinkViewHolder(viewGroup, listener)

                // Sticker types are 57 for received and 29 for sent, and 103 is a received
                // deeplink. Any other number, including one added elsewhere but not mapped here,
                // falls to the else branch and is shown as a sent text row instead of failing.
                57 -> createReceiveStickerHolder(viewGroup)
                29 -> createSendStickerHolder(viewGroup)
                103 -> createReceiveDeeplinkHolder(viewGroup)
                else -> createSendTextViewHolder(viewGroup, listener)
            }
        // These values are set after construction, so a holder's constructor cannot read them.
        // They are assigned on every branch's result, whichever builder ran.
        viewHolder.conversation = conversation
        // The received-image builder already set this field; the value assigned here is the same
        // one.
        viewHolder.urlConfigHelper = urlConfigHelper
        return viewHolder
    }

    /**
     * Inflates with attachToRoot set to false. The parent's layout params are still applied, but
     * the row is not added to group. With true, inflate would return the parent instead of the new
     * row view.
     */
    private fun inInflateView(id: Int, group: ViewGroup): View {
        return inflater.inflate(id, group, false)
    }

    private fun createSendTextViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): BaseMessageViewHolder {
        // The plain sent text holder accepts a null listener, unlike the reply form below.
        return SendTextViewHolder(inInflateView(R.layout.ms_item_send_text_message, group), listener)
    }

    private fun createSendReplyTextViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): BaseMessageViewHolder {
        // The !! makes a non-null listener a precondition for sent text replies; null throws
        // NullPointerException before the holder is built.
        return SendTextReplyViewHolder(
            inInflateView(R.layout.ms_item_send_text_has_reply_message, group),
            listener!!
        )
    }

    private fun createSendImageViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendImageViewHolder(inInflateView(R.layout.ms_item_send_image_message, group))
    }

    private fun createSendImageReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendImageReplyViewHolder(
            inInflateView(R.layout.ms_item_send_image_has_reply_message, group)
        )
    }

    private fun createSendFileViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendFileViewHolder(inInflateView(R.layout.ms_item_send_file_message, group))
    }

    private fun createSendFileReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendFileReplyViewHolder(
            inInflateView(R.layout.ms_item_send_file_has_reply_message, group)
        )
    }

    private fun createRecordViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendRecordAudioViewHolder(
            inInflateView(R.layout.ms_item_send_record_audio_message, group)
        )
    }

    private fun createRecordReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendRecordReplyViewHolder(
            inInflateView(R.layout.ms_item_send_record_has_reply_message, group)
        )
    }

    private fun createSendContactViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendContactViewHolder(inInflateView(R.layout.ms_item_send_contact_message, group))
    }

    private fun createSendContactReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendContactReplyViewHolder(
            inInflateView(R.layout.ms_item_send_contact_has_reply_message, group)
        )
    }

    private fun createSendLocationViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendLocationViewHolder(inInflateView(R.layout.ms_item_send_location_message, group))
    }

    private fun createSendLocationReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return SendLocationReplyViewHolder(
            inInflateView(R.layout.ms_item_send_location_has_reply_message, group)
        )
    }

    /**
     * These builders declare the concrete holder type as their return type. Callers inside this
     * class may rely on that, while createMessageViewHolder widens it to the base type.
     */
    private fun createSendVideoViewHolder(group: ViewGroup): SendVideoViewHolder {
        return SendVideoViewHolder(inInflateView(R.layout.ms_item_send_video_message, group))
    }

    private fun createSendVideoReplyViewHolder(group: ViewGroup): SendVideoReplyViewHolder {
        return SendVideoReplyViewHolder(
            inInflateView(R.layout.ms_item_send_video_has_reply_message, group)
        )
    }

    private fun createSendCallViewHolder(group: ViewGroup): SendCallViewHolder {
        return SendCallViewHolder(inInflateView(R.layout.ms_item_send_call_message, group))
    }

    private fun createReceiveTextViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): ReceiveTextViewHolder {
        // The received text holder takes the listener as given, so null passes through to it.
        return ReceiveTextViewHolder(
            inInflateView(R.layout.ms_item_receive_text_message, group),
            listener
        )
    }

    private fun createReceiveTextReplyViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): ReceiveTextReplyViewHolder {
        return ReceiveTextReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_text_has_reply_message, group),
            listener
        )
    }

    /**
     * This is the only builder that sets urlConfigHelper on its holder itself.
     * createMessageViewHolder then assigns the same value again, so both assignments agree.
     */
    private fun createReceiveImageViewHolder(group: ViewGroup): ReceiveImageViewHolder {
        val holder = ReceiveImageViewHolder(
            inInflateView(R.layout.ms_item_receive_image_message, group)
        )
        holder.urlConfigHelper = urlConfigHelper
        return holder
    }

    /**
     * No helper is set here. This holder receives urlConfigHelper only from
     * createMessageViewHolder.
     */
    private fun createReceiveImageReplyViewHolder(group: ViewGroup): ReceiveImageReplyViewHolder {
        return ReceiveImageReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_image_has_reply, group)
        )
    }

    private fun createReceiveFileViewHolder(group: ViewGroup): ReceiveFileViewHolder {
        return ReceiveFileViewHolder(inInflateView(R.layout.ms_item_receive_file_message, group))
    }

    private fun createReceiveFileReplyViewHolder(group: ViewGroup): ReceiveFileReplyViewHolder {
        return ReceiveFileReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_file_has_reply_message, group)
        )
    }

    private fun createReceiveRecordViewHolder(group: ViewGroup): ReceiveRecordViewHolder {
        return ReceiveRecordViewHolder(
            inInflateView(R.layout.ms_item_receive_record_audio_message, group)
        )
    }

    private fun createReceiveRecordReplyViewHolder(group: ViewGroup): ReceiveRecordReplyViewHolder {
        return ReceiveRecordReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_record_has_reply_message, group)
        )
    }

    private fun createReceiveContactViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveContactViewHolder(inInflateView(R.layout.ms_item_receive_contact_message, group))
    }

    private fun createReceiveContactReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveContactReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_contact_has_reply_message, group)
        )
    }

    private fun createReceiveLocationViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveLocationViewHolder(inInflateView(R.layout.ms_item_receive_location_message, group))
    }

    private fun createReceiveLocationReplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveLocationReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_location_has_reply_message, group)
        )
    }

    private fun createReceiveVideoViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveVideoViewHolder(inInflateView(R.layout.ms_item_receive_video_message, group))
    }

    private fun createReceiveVideoreplyViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveVideoReplyViewHolder(
            inInflateView(R.layout.ms_item_receive_video_has_reply_message, group)
        )
    }

    private fun createReceiveCallViewHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveCallViewHolder(inInflateView(R.layout.ms_item_receive_call_message, group))
    }

    /**
     * Used for type 103 only. It inflates its own layout and takes no listener.
     */
    private fun createReceiveDeeplinkHolder(group: ViewGroup): BaseMessageViewHolder {
        return ReceiveDeeplinkViewHolder(
            inInflateView(
                R.layout.ms_item_receive_deeplink_message,
                group
            )
        )
    }

    /**
     * Builds the sent recall row in code: a ConstraintLayout root holding one italic text view.
     * The holder receives both views directly.
     */
    private fun createSendRecallMessage(group: ViewGroup): BaseMessageViewHolder {
        val rootView =
            ConstraintLayout(group.context).apply {
                // RecyclerView.LayoutParams lets the root be a RecyclerView child that fills the
                // width and wraps its height. The ids allow lookups by R.id.rootView and
                // R.id.tvContent in this hand-built tree.
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                id = R.id.rootView
            }
        // The style resource is applied as a theme overlay on the text view's context instead of
        // being passed as a view style.
        val tvContent =
            AppCompatTextView(
                ContextThemeWrapper(group.context, R.style.MSTextView_Content_SendMessage)
            )
        val contentLayoutParams =
            ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                // A value of 0 is ConstraintLayout's parent id, so the top, left and right edges
                // are constrained to the parent. Because both sides are constrained,
                // horizontalBias decides where the wrapped text sits in the free width.
                topToTop = 0
                rightToRight = 0
                leftToLeft = 0
                // The margins are left, top, right, bottom: the other-side margin on the left, the
                // between-message gap on top, the send-side margin on the right, and 0 at the
                // bottom. Each pixel value comes from AndroidUtils.convertDpToPx on a dimension
                // resource.
                setMargins(
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_message_other_size, group.context),
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, tvContent.context),
                    AndroidUtils.convertDpToPx(R.dimen.ms_send_message_margin_right, group.context),
                    0
                )
            }
        // The same padding resource is used on all four sides, so the text has an even inset
        // inside its background.
        tvContent.setPadding(
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context)
        )
        // A bias of 1.0 pushes the text to the right end of the space left between its margins.
        // For a short recall notice in a wide list, it sits against the right margin.
        contentLayoutParams.horizontalBias = 1.0f
        tvContent.layoutParams = contentLayoutParams
        tvContent.id = R.id.tvContent
        tvContent.isClickable = true
        // A null typeface combined with ITALIC gives TextView's default family in italic style.
        tvContent.setTypeface(null, Typeface.ITALIC)
        // The color is set after the themed construction, so it overrides any text color the style
        // supplies.
        tvContent.setTextColor(ContextCompat.getColor(group.context, R.color.ms_text2))
        rootView.addView(tvContent)
        // The text view is passed explicitly, so the holder does not need to look it up by id.
        return SendRecallViewHolder(rootView, tvContent)
    }

    /**
     * Mirror of the sent recall builder, with these differences: the receive style, the
     * receive-side margin on the left and the other-side margin on the right, and bias 0.0.
     */
    private fun createReceiveRecallMessage(group: ViewGroup): BaseMessageViewHolder {
        val rootView =
            ConstraintLayout(group.context).apply {
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                id = R.id.rootView
            }
        val tvContent =
            AppCompatTextView(
                ContextThemeWrapper(group.context, R.style.MSTextView_Content_ReceiveMessage)
            )
        val contentLayoutParams =
            ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topToTop = 0
                rightToRight = 0
                leftToLeft = 0
                setMargins(
                    AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, group.context),
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, tvContent.context),
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_message_other_size, group.context),
                    0
                )
                // A bias of 0.0 pins the text to the left end of the free width, the opposite of
                // the sent row's 1.0.
                horizontalBias = 0.0f
            }

        tvContent.layoutParams = contentLayoutParams
        tvContent.id = R.id.tvContent
        tvContent.isClickable = true
        tvContent.setTypeface(null, Typeface.ITALIC)
        tvContent.setTextColor(ContextCompat.getColor(group.context, R.color.ms_text2))
        // Padding and layout params are independent, so setting padding after the params here
        // gives the same result as the sent builder's order.
        tvContent.setPadding(
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context),
            AndroidUtils.convertDpToPx(R.dimen.ms_padding_message, tvContent.context)
        )
        rootView.addView(tvContent)
        return ReceiveRecallViewHolder(rootView, tvContent)
    }

    private fun createSendLinkViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): SendLinkViewHolder {
        // The link holders take the nullable listener unchanged; only the sent text reply builder
        // forces it to be non-null.
        return SendLinkViewHolder(inInflateView(R.layout.ms_item_send_link_message, group), listener)
    }

    private fun createReceiveLinkViewHolder(
        group: ViewGroup,
        listener: SmartTextClickListener?
    ): ReceiveLinkViewHolder {
        return ReceiveLinkViewHolder(
            inInflateView(R.layout.ms_item_receive_link_message, group),
            listener
        )
    }

    /**
     * Only an empty ConstraintLayout root is created for stickers, with the shared root id and
     * full-width, wrap-height params. The factory adds no child views to it.
     */
    private fun createSendStickerHolder(group: ViewGroup): SendStickerViewHolder {
        val rootView =
            ConstraintLayout(group.context).also {
                it.id = R.id.rootView
                it.layoutParams =
                    RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
        return SendStickerViewHolder(rootView)
    }

    /**
     * The received sticker root is built exactly like the sent one: same id, same params, no
     * children. Only the holder class differs.
     */
    private fun createReceiveStickerHolder(group: ViewGroup): ReceiveStickerViewHolder {
        val rootView =
            ConstraintLayout(group.context).also {
                it.id = R.id.rootView
                it.layoutParams =
                    RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
        return ReceiveStickerViewHolder(rootView)
    }
}
