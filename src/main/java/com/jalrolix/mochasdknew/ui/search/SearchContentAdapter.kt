/*
 * Shows search results in a RecyclerView as either result rows, built entirely in code, or title
 * rows. The adapter takes each row's view type from SearchResultContent.type: 0 and 1 become
 * SearchResultViewHolder, and every other value becomes TitleViewHolder. List diffs compare items
 * by result type plus phone or conversation key. SearchResultViewHolder fills its avatar and text
 * from a PhoneNumber or Conversation. It creates the call, video, time and clear views only when a
 * bound item first needs them, and after that it only toggles their visibility. Every click
 * reaches itemClickListener with the data, a position and an action code.
 */
package com.jalrolix.mochasdknew.ui.search

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAsyncDiffAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.view_holder.TitleViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.TitleFuncAdapter
import com.jalrolix.mochasdknew.search.SearchResultContent
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.widget.RoundedImageView

/**
 * itemClickListener is read at click time rather than captured, so assigning a new listener also
 * takes effect for holders that already exist.
 */
class SearchContentAdapter(
    var itemClickListener: ((data: Any, position: Int, code: Int) -> Unit)? = null
) : BaseAsyncDiffAdapter<BaseViewHolder<*>>() {

    /**
     * Payloads are ignored, so every bind redraws the whole row from the current list item.
     */
    override fun bindViewHolderWithPayload(
        holder: BaseViewHolder<*>,
        position: Int,
        payloads: List<Any>
    ) {
        val item = getCurrentList()?.get(position)
        holder.bindAny(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            // A result row is a horizontal LinearLayoutCompat with vertical padding. The holder
            // adds its children into it.
            0, 1 -> {
                val linearLayout = LinearLayoutCompat(parent.context).apply {
                    // onClick identifies a row click by comparing against itemView.id, so the row
                    // needs a real generated id.
                    id = ViewCompat.generateViewId()
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(
                        0,
                        DimensionValue.paddingRowVertical,
                        0,
                        DimensionValue.paddingRowVertical
                    )
                    // Making the row clickable and adding a ripple gives touch feedback on the
                    // whole row.
                    isClickable = true
                    addRipple()
                }
                SearchResultViewHolder(linearLayout)
            }
            else -> {
                val layout = LinearLayout(parent.context)
                // Title rows report clicks with the TitleFuncAdapter as data, and -1 for both
                // position and code.
                TitleViewHolder(layout, { t: TitleFuncAdapter ->
                    itemClickListener?.invoke(t, -1, -1)
                })
            }
        }
    }

    /**
     * Non-result items return -1, so onCreateViewHolder sends them to the title branch. A result
     * whose type is neither 0 nor 1 goes there too.
     */
    override fun getItemViewType(position: Int): Int {
        val obj = getCurrentList()[position]
        return if (obj is SearchResultContent) {
            obj.type
        } else {
            -1
        }
    }

    /**
     * Items that are not both SearchResultContent are compared with equals. Result data must be
     * PhoneNumber or Conversation; any other data fails the cast. Identity is the type plus
     * jidNumber or conversationKey, so the same contact under two result types counts as two
     * items.
     */
    override fun itemsTheSame(oldItem: Any, newItem: Any): Boolean {
        if (oldItem !is SearchResultContent || newItem !is SearchResultContent) {
            return oldItem == newItem
        }
        if (oldItem.type != newItem.type) {
            return false
        }
        val oldKey =
            if (oldItem.data is PhoneNumber) oldItem.data.jidNumber else (oldItem.data as Conversation).conversationKey
        val newKey =
            if (newItem.data is PhoneNumber) newItem.data.jidNumber else (newItem.data as Conversation).conversationKey

        return oldKey == newKey
    }

    /**
     * Returning true means any pair that itemsTheSame matches is treated as having unchanged
     * content.
     */
    override fun contentItemsTheSame(oldItem: Any, newItem: Any): Boolean {
        return true
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {

    }

    inner class SearchResultViewHolder(itemView: View) :
        BaseViewHolder<SearchResultContent>(itemView), View.OnClickListener {
        /**
         * These three views are built in init and exist for the holder's whole life.
         */
        private lateinit var imgAvatar: RoundedImageView
        private lateinit var tvName: AppCompatTextView
        private lateinit var tvNumber: AppCompatTextView
        /**
         * These views are created on the first bind that needs them and are then kept across
         * recycling. Later binds only change their visibility.
         */
        private var btnCall: AppCompatImageView? = null
        private var icClearSearch: AppCompatImageView? = null
        private var btnCallVideo: AppCompatImageView? = null
        private var tvTimeConversation: AppCompatTextView? = null

        /**
         * init lays out the fixed children: the avatar at index 0 and the text column at index 1.
         * The call buttons rely on this when they insert at indices 2 and 3.
         */
        init {
            val imageView = RoundedImageView(
                ContextThemeWrapper(context, R.style.MSStyleImageAvatar),
                null,
                0
            )
            // The avatar is a square sized from ms_size_avatar, with the page's horizontal padding
            // as its left margin.
            LinearLayoutCompat.LayoutParams(
                AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, itemView.context),
                AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, itemView.context)
            ).apply {
                leftMargin = DimensionValue.paddingHorizontalPage
                imageView.layoutParams = this
            }
            (itemView as ViewGroup).addView(imageView)
            imgAvatar = imageView

            val layoutTextInner = LinearLayout(itemView.context).apply {
                // A width of 0 with weight 1 lets the text column take all leftover width. This
                // pushes any buttons added later to the right edge.
                layoutParams =
                    LinearLayoutCompat.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply {
                            leftMargin = AndroidUtils.convertDpToPx(
                                R.dimen.ms_padding_page_horizontal,
                                context
                            )
                            rightMargin = DimensionValue.paddingHorizontalPage
                            weight = 1f
                            gravity = Gravity.CENTER_VERTICAL
                        }
                orientation = LinearLayout.VERTICAL
            }

            val textViewName = AppCompatTextView(
                ContextThemeWrapper(
                    layoutTextInner.context,
                    R.style.MSTextView_Content
                ), null, 0
            ).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                // Long names wrap to at most two lines, and the rest is cut with an ellipsis.
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            layoutTextInner.addView(textViewName)
            tvName = textViewName

            val textView = AppCompatTextView(
                ContextThemeWrapper(
                    layoutTextInner.context,
                    R.style.MSTextView_Small
                )
                , null, 0
            ).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            }
            layoutTextInner.addView(textView)
            tvNumber = textView

            itemView.addView(layoutTextInner)
            // The row listens with this holder, and onClick tells views apart by their ids.
            itemView.setOnClickListener(this)

        }

        override fun bindAny(data: Any?) {
            super.bindAny(data)
            // Only view types 0 and 1 create this holder, and those come from SearchResultContent
            // items, so the cast matches.
            data as SearchResultContent
            bindObject(data)
        }

        override fun bindObject(data: SearchResultContent) {
            super.bindObject(data)
            val objectData = data ?: return
            when (objectData.data) {
                is Conversation -> {
                    val conversation = objectData.data
                    // The avatar source depends on conversation.type: 0 uses the contact (or its
                    // conversationKey if no PhoneNumber is found), 1 the group avatar, 2 the
                    // official image, and 4 a fixed broadcast drawable.
                    if (conversation.type == 0) {
                        val phoneNumber = conversation.getPhoneNumber(context)
                        if (phoneNumber != null) {
                            AvatarLoaderManager.getInstance().showAvatarUser(imgAvatar, phoneNumber)
                        } else {
                            AvatarLoaderManager.getInstance()
                                .showAvatarUser(
                                    imgAvatar,
                                    conversation.conversationKey
                                )
                        }
                    } else if (conversation.type == 1) {
                        AvatarLoaderManager.getInstance().showAvatarGroupConversation(
                            imgAvatar, conversation
                        )
                    } else if (conversation.type == 2) {
                        ImageShowManager.showImageOfficial(
                            imgAvatar,
                            conversation.avatar,
                            conversation.conversationKey
                        )
                    } else if (conversation.type == 4) {
                        Glide.with(imgAvatar).load(R.drawable.ms_ic_send_broadcast).into(imgAvatar)
                    }
                    // Conversation rows show only the conversation name, so the number line is
                    // hidden.
                    tvNumber.visibility = View.GONE
                    tvName.text = conversation.getConversationName(context)
                    // This mixes the conversation type and the result type. A one-to-one
                    // conversation, or any conversation shown as result type 1, gets call buttons
                    // instead of a time. Example: a group conversation (type 1) under result type
                    // 0 goes to the else branch and shows the last message time.
                    if (conversation.type == 0 || objectData.type == 1) {
                        tvTimeConversation?.visibility = View.GONE
                        val phoneNumber = conversation.getPhoneNumber(context)
                        if (phoneNumber != null && phoneNumber.isReeng) {
                            showCallButton(true)
                        } else {
                            showCallButton(false)
                        }
                    } else {
                        if (conversation.messages.size > 0) {
                            // The time label is appended at the end of the row the first time a
                            // conversation with messages is bound.
                            if (tvTimeConversation == null) {
                                tvTimeConversation =
                                    AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content_Description)).apply {
                                        LinearLayoutCompat.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                        ).apply {
                                            gravity = Gravity.CENTER_VERTICAL
                                            rightMargin = DimensionValue.paddingHorizontalPage
                                        }.let {
                                            layoutParams = it
                                        }
                                        (itemView as ViewGroup).addView(this)
                                    }
                            }

                            tvTimeConversation?.visibility = View.VISIBLE
                            // The last message supplies the time. With three messages,
                            // messages[2].time is formatted as a short time.
                            tvTimeConversation?.text = Utils.convertToShortTime(
                                resources,
                                conversation.messages.get(conversation.messages.size - 1).time
                            )
                        } else {
                            tvTimeConversation?.visibility = View.GONE
                        }
                        // Conversations in this branch never show call buttons, so any buttons
                        // left from an earlier bind are hidden.
                        btnCall?.visibility = View.GONE
                        btnCallVideo?.visibility = View.GONE
                    }
                }
                is PhoneNumber -> {
                    // The number line may have been hidden by a previous conversation bind, so it
                    // is made visible again here.
                    tvNumber.visibility = View.VISIBLE
                    AvatarLoaderManager.getInstance()
                        .showAvatarUser(imgAvatar, objectData.data)
                    tvName.text = objectData.data.showName
                    tvNumber.text = objectData.data.jidNumber ?: ""
                    tvTimeConversation?.visibility = View.GONE
                    // Calls are offered only to contacts with isReeng set whose jidNumber differs
                    // from the user's own number. Example: the user's own entry shows no buttons
                    // even if isReeng is true.
                    showCallButton(
                        objectData.data.isReeng && MochaSDKManager.getInstance()
                            .myNumber != objectData.data.jidNumber
                    )

                }
            }
            // Only result type 1 rows get the clear control. It is hidden for every other row that
            // reuses this holder.
            if (objectData.type == 1) {
                if (icClearSearch == null) {
                    // The 30dp icon with 5dp padding is appended at the end of the row. On its
                    // first creation it sits after any buttons or time label that already exist.
                    icClearSearch = AppCompatImageView(context).apply {
                        id = ViewCompat.generateViewId()
                        LinearLayoutCompat.LayoutParams(
                            Utils.dpToPx(30f, context),
                            Utils.dpToPx(30f, context)
                        ).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            rightMargin = DimensionValue.paddingHorizontalPage
                        }.let {
                            layoutParams = it
                        }
                        addRipple()
                        val dp = Utils.dpToPx(5f, context)
                        setPadding(dp, dp, dp, dp)
                        setImageResource(R.drawable.ms_ic_close_fill)
                        (itemView as ViewGroup).addView(this)
                        setOnClickListener(this@SearchResultViewHolder)
                    }
                }
                icClearSearch?.visibility = View.VISIBLE
            } else {
                icClearSearch?.visibility = View.GONE
            }
        }

        /**
         * The audio and video buttons are created together on the first true call, and later calls
         * only toggle both between VISIBLE and GONE. A false call before creation does nothing
         * because both fields are still null.
         */
        private fun showCallButton(shouldShow: Boolean) {
            if (shouldShow) {
                val size = Utils.dpToPx(48f, context)
                if (btnCall == null) {
                    // The audio button is inserted at index 2, right after the text column. The
                    // video button is then inserted at index 3, so it lands after the audio button
                    // and before any time or clear views.
                    btnCall = AppCompatImageView(ContextThemeWrapper(context,R.style.MSIconItemStyle )).apply {
                        addRipple()
                        this.id = ViewCompat.generateViewId()
                        LinearLayoutCompat.LayoutParams(
                            size,
                            size
                        )
                            .apply {
                                gravity = Gravity.CENTER_VERTICAL
                            }
                            .let { this.layoutParams = it }
                        setImageResource(R.drawable.ms_ic_call_audio_menu)
                        (itemView as ViewGroup).addView(this, 2)
                        this.setOnClickListener(this@SearchResultViewHolder)
                    }
                }
                if (btnCallVideo == null) {
                    btnCallVideo = AppCompatImageView(ContextThemeWrapper(context,R.style.MSIconItemStyle )).apply {
                        addRipple()
                        this.id = ViewCompat.generateViewId()
                        LinearLayoutCompat.LayoutParams(
                            size,
                            size
                        )
                            .apply {
                                gravity = Gravity.CENTER_VERTICAL
                                // Only the video button has a right margin, which spaces the pair
                                // from the row's edge.
                                rightMargin = Utils.dpToPx(7f, context)

                            }
                            .let { this.layoutParams = it }

                        setImageResource(R.drawable.ms_ic_call_video_menu)
                        (itemView as ViewGroup).addView(this, 3)
                        this.setOnClickListener(this@SearchResultViewHolder)
                    }
                }
                btnCall?.visibility = View.VISIBLE
                btnCallVideo?.visibility = View.VISIBLE

            } else {
                btnCall?.visibility = View.GONE
                btnCallVideo?.visibility = View.GONE
            }
        }

        // Codes passed to the listener: 0 row, 1 audio call, 2 video call, 3 clear search
        override fun onClick(view: View?) {
            // Branches are tried in order, and a button that does not exist yet has a null id, so
            // it cannot match. adapterPosition is read at click time, and data is the item from
            // the latest bind.
            when (view?.id) {
                itemView.id -> {
                    itemClickListener?.invoke(data!!, adapterPosition, 0)
                }
                btnCall?.id -> {
                    itemClickListener?.invoke(data!!, adapterPosition, 1)
                }
                btnCallVideo?.id -> {
                    itemClickListener?.invoke(data!!, adapterPosition, 2)
                }
                icClearSearch?.id -> {
                    itemClickListener?.invoke(data!!, adapterPosition, 3)
                }
            }
        }
    }
}
