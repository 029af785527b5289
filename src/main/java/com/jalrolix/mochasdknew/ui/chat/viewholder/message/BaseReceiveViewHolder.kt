/*
 * Builds the layout of a received chat message row. It creates the sender avatar, sender name,
 * bottom time label and top time header on demand, attaches them to the row's constraint layout,
 * and re-anchors the existing children beneath them. binData stores the sender's PhoneNumber
 * before it delegates to bindObject. changePositionType runs the work for each bubble position:
 * updateStatusMessage sets avatar and name visibility, the time label is shown or hidden, and
 * setBgContent tints a bubble drawable chosen by position. Each created view is kept in a field
 * while it is non-null, and later binds only change its visibility, size or text.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.openProfileUserScreen
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.RoundedImageView

/**
 * Subclasses can override checkCreateViewAvatar, viewBottom and setBgContent to change how the
 * avatar is anchored or how the bubble background is drawn.
 */
abstract class BaseReceiveViewHolder(view: View) : BaseMessageViewHolder(view) {

    /**
     * Stays null until checkCreateViewAvatar runs for a message in the end or alone position.
     */
    var imgAvatar: AppCompatImageView? = null

    /**
     * Created only by checkShowNameSender, and only for conversation type 1.
     */
    var tvNameSender: AppCompatTextView? = null

    /**
     * The sender's contact, set by binData. When it is null, avatar loading falls back to
     * message.senderNumber, and so does ownerName.
     */
    var owner: PhoneNumber? = null

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
    }

    /**
     * owner is assigned before bindObject so that any code run during binding reads this row's
     * sender, not the sender of the row bound before it.
     */
    fun binData(adapter: DataMessageAdapter<Any>, owner: PhoneNumber?) {
        this.owner = owner
        bindObject(adapter)
    }


    override fun updateStatusMessage() {
        // position types: 0 alone, 1 start, 2 between, 3 end
        when (message.positionType) {
            // Only the end and alone positions show an avatar. Start and between positions set it
            // INVISIBLE rather than GONE, so it still takes up space and the bubbles in a block
            // stay aligned.
            3, 0 -> {
                checkCreateViewAvatar()
                imgAvatar?.let { avatar ->
                    avatar.visibility = View.VISIBLE
                    // Type 2 conversations show the conversation's own image, looked up by its
                    // conversation key, instead of a person's avatar.
                    if (conversation?.type == 2) {
                        ImageShowManager.showImageOfficial(
                            avatar,
                            conversation?.avatar,
                            conversation?.conversationKey!!
                        )
                    } else {
                        // Outside type 0, or when the owner has a lastChangeAvatar value,
                        // ImageShowManager loads the avatar. Otherwise AvatarLoaderManager loads
                        // it by contact or, when owner is null, by raw sender number. For example,
                        // type 0 with an empty lastChangeAvatar and a null owner loads by
                        // senderNumber.
                        if (conversation?.type != 0 || !owner?.lastChangeAvatar.isNullOrEmpty()) {
                            ImageShowManager.showAvatar(
                                avatar,
                                owner
                            )
                        } else {
                            if (owner != null) {
                                AvatarLoaderManager.getInstance().showAvatarUser(avatar, owner!!)
                            } else {
                                AvatarLoaderManager.getInstance().showAvatarUser(
                                    avatar,
                                    message.senderNumber
                                )
                            }
                        }
                    }
                    // The listener is set again on every bind, so it always uses the current
                    // message's sender. The profile opens only when the context is an Activity,
                    // and the contact comes from the in-memory lookup by sender number.
                    avatar.setOnClickListener {
                        clickListener?.hideKeyboard()
                        (context as? Activity)?.openProfileUserScreen(
                            ContactHandler.getInstance(context)
                                .findPhoneNumberInMem(message.senderNumber)
                        )
                    }
                }
                // Within this branch, only a lone message shows the sender name. An end message
                // hides it, because the block's start message already carried the name.
                if (message.positionType == 0) {
                    checkShowNameSender()
                } else {
                    tvNameSender?.visibility = View.GONE
                }
            }
            1 -> {
                imgAvatar?.visibility = View.INVISIBLE
                checkShowNameSender()
            }
            else -> {
                // This branch covers the between position and any other unexpected value: no
                // avatar and no name.
                imgAvatar?.visibility = View.INVISIBLE
                tvNameSender?.visibility = View.GONE
            }
        }
    }

    /**
     * Acts only for type 1 conversations and leaves tvNameSender untouched for other types. The
     * first call builds the label and pushes the content or reply view below it. Later calls only
     * make it visible. The text is refreshed on every call.
     */
    private fun checkShowNameSender() {
        if (conversation != null && conversation?.type == 1) {
            if (tvNameSender == null) {
                tvNameSender = AppCompatTextView(
                    ContextThemeWrapper(
                        context,
                        R.style.MSTextView_Content_Description
                    )
                )
                tvNameSender?.let { view ->
                    view.id = View.generateViewId()
                    val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.constrainedWidth = true
                    // When the time header already exists, the name is anchored below it.
                    // Otherwise it is pinned to the parent's top.
                    params.topToBottom = tvTimeTop?.id ?: ConstraintLayout.LayoutParams.UNSET
                    params.topToTop = if (tvTimeTop == null) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
                    params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    params.topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, view.context)
                    params.leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_left_name_sender, view.context)
                    params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    params.rightMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_message_other_size, view.context)
                    // The view is constrained on both sides, so a bias of 0 keeps it left-aligned.
                    // constrainedWidth lets long names wrap inside the margins, up to two lines.
                    params.horizontalBias = 0f
                    view.maxLines = 2
                    view.setTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.msColorTextNameMessage
                        )
                    )
                    // The view directly under the name is the main content when the message is
                    // recalled or has no reply. Otherwise it is the reply view, and that view is
                    // the one re-anchored.
                    if (message.messageType == Message.RECALL || message.replyMessage == null) {
                        val paramsViewContent = getViewContentMain()!!.layoutParams
                        if (paramsViewContent is ConstraintLayout.LayoutParams) {
                            paramsViewContent.topToTop =
                                ConstraintLayout.LayoutParams.UNSET
                            paramsViewContent.topToBottom = view.id
                            // goneTopMargin keeps a top gap for the content when the name is later
                            // set GONE, as happens for end-position messages.
                            paramsViewContent.goneTopMargin =
                                AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, view.context)
                        }
                        getViewContentMain()!!.layoutParams = paramsViewContent
                    } else {
                        val paramsViewReply = viewReply!!.layoutParams
                        if (paramsViewReply is ConstraintLayout.LayoutParams) {
                            paramsViewReply.topToTop =
                                ConstraintLayout.LayoutParams.UNSET
                            // topToTop is cleared first so that only the new anchor below the name
                            // is in effect.
                            paramsViewReply.topToBottom = view.id
                            paramsViewReply.goneTopMargin =
                                AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, view.context)
                        }
                        viewReply!!.layoutParams = paramsViewReply
                    }
                    view.layoutParams = params
                }
                // The label is added only after all of its constraints and those of its sibling
                // are set.
                rootViewMessage?.addView(tvNameSender)
            } else {
                tvNameSender?.visibility = View.VISIBLE
            }
            tvNameSender?.text = owner?.senderName
        }
    }

    /**
     * Sets the reply title for three cases. If the sender replied to their own message, the
     * "replied yourself" string is used. If the replied-to member is the local user, ms_you fills
     * the second slot. Otherwise both names are shown.
     */
    override fun bindReplyMessage() {
        super.bindReplyMessage()
        val tempMessage = message
        tempMessage.replyMessage?.let { replyMessage ->
            val senderShowName = getShowName(tempMessage.senderNumber)
            if (replyMessage.member == tempMessage.senderNumber) {
                tvTitleReply?.text = context.getString(
                    R.string.ms_receive_replied_yourself,
                    getShowName(replyMessage.member)
                )
            } else {
                if (reengAccountHandler.myNumber == replyMessage.member) {
                    tvTitleReply?.text = context.getString(
                        R.string.ms_receive_replied,
                        senderShowName, getString(R.string.ms_you))
                } else {
                    val repliedUserName = getShowName(replyMessage.member)
                    tvTitleReply?.text = context.getString(
                        R.string.ms_receive_replied,
                        senderShowName,
                        repliedUserName
                    )
                }
            }
        }
    }

    /**
     * Falls back to the raw sender number when there is no contact or its showName is null.
     */
    val ownerName: String
        get() = owner?.showName ?: message.senderNumber

    /**
     * updateStatusMessage runs first so avatar and name match the new position. The bottom time
     * label then appears only for TEXT messages in the end or alone position, and the bubble
     * background is applied last.
     */
    override fun changePositionType() {
        updateStatusMessage()
        when (message.positionType) {
            3 -> {
                if (message.messageType == Message.TEXT) {
                    showTextTime()
                } else {
                    hideTextTime()
                }
            }
            2 -> {
                hideTextTime()
            }
            1 -> {
                hideTextTime()
            }
            else -> {
                if (message.messageType == Message.TEXT) {
                    showTextTime()
                } else {
                    hideTextTime()
                }
            }
        }
        setBgContent()
    }

    /**
     * Picks a bubble shape by position and tints it with the selected color while
     * message.isShowInfo is true. mutate() gives this drawable its own state, so the tint does not
     * carry over to other users of the same resource.
     */
    open fun setBgContent() {
        getViewContentMain()?.let { view ->
            val resId = when (message.positionType) {
                1 -> {
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.ms_bg_receive_content_message_start
                    )
                }
                2 -> {
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.ms_bg_receive_content_message_between
                    )
                }
                3 -> {
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.ms_bg_receive_content_message_end
                    )
                }
                else -> {
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.ms_bg_receive_content_message_alone
                    )
                }
            }
            resId?.let { drawable ->
                val color = if (message.isShowInfo) {
                    R.color.ms_color_bg_receive_message_selected
                } else {
                    R.color.ms_color_bg_receive_message
                }
                DrawableCompat.setTint(
                    drawable.mutate(),
                    ContextCompat.getColor(view.context, color)
                )
                view.background = drawable
            }
        }
    }

    override fun bindResendIcon() {
        // A failed message swaps the progress bar for the resend icon. In the non-failure branch
        // only the resend icon is hidden, and the progress bar's visibility is left as it was.
        if (message.isFailure) {
            progressBar?.visibility = View.GONE
            icResend?.visibility = View.VISIBLE
        } else {
            icResend?.visibility = View.GONE
        }
    }

    override fun showTextTime() {
        // Created once, placed below the main content and inset from its left edge by
        // paddingMessage. It is added to itemView, not rootViewMessage. The text is reset on every
        // call.
        if (tvTime == null) {
            tvTime = AppCompatTextView(
                android.view.ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_Description_Small
                )
            )
            tvTime?.let { view ->
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                params.topMargin =
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, view.context)
                params.leftToLeft = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                params.leftMargin = paddingMessage
                params.topToBottom = getViewContentMain()?.id ?: ConstraintLayout.LayoutParams.UNSET
                view.layoutParams = params
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                (this.itemView as ViewGroup).addView(view)
            }
        } else {
            tvTime?.visibility = View.VISIBLE
        }
        tvTime?.text = message.timeMessage
    }

    open fun checkCreateViewAvatar() {
        // Builds a square avatar sized from ms_size_avatar_message, once per holder. It is
        // bottom-aligned to viewBottom(), so a subclass can change what the avatar lines up with,
        // and it gets the fixed id R.id.imgAvatar.
        if (imgAvatar == null) {
            val avatarSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar_message, context)
            val marginStart = AndroidUtils.convertDpToPx(R.dimen.ms_margin_contents_message, context)
            val contactSize = avatarSize
            RoundedImageView(ContextThemeWrapper(context, R.style.MSStyleImageAvatarMessage)).let { view ->
                val params = ConstraintLayout.LayoutParams(contactSize, contactSize)
                params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                params.bottomToBottom =
                    viewBottom()?.id ?: ConstraintLayout.LayoutParams.UNSET
                params.setMargins(marginStart, 0, 0, 0)
                view.layoutParams = params
                view.id = R.id.imgAvatar
                view.setRadius(Utils.dpToPx(10f, view.context))
                imgAvatar = view
            }
            rootViewMessage?.addView(imgAvatar)
        }
    }

    /**
     * By default the avatar lines up with the main content view.
     */
    open fun viewBottom(): View? {
        return getViewContentMain()
    }

    /**
     * The time header is shown only for the first message of a block when info is enabled. It is
     * created once, and later calls switch its height between collapsed and expanded and refresh
     * its text.
     */
    override fun showInfoMessage(isStart: Boolean, isEnd: Boolean, isCollapsed: Boolean) {
        if (message.isShowInfo && isStart) {
            if (tvTimeTop == null) {
                val view = AppCompatTextView(
                    android.view.ContextThemeWrapper(
                        context,
                        R.style.MSTextView_Content_TimeTopMessage
                    ), null, 0
                )
                view.id = ViewCompat.generateViewId()
                // A collapsed header is kept at a height of 1 pixel. An expanded one is 30dp
                // converted to pixels.
                val height = if (isCollapsed) {
                    1
                } else {
                    Utils.dpToPx(30f, view.context)
                }
                val params =
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        height
                    )
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                if (conversation?.type == 1) {
                    // In group conversations (type 1) the topmost child is the first non-null of
                    // sender name, reply and content. That view is re-anchored below the time
                    // header so the header pushes the whole message down.
                    val paramsMainView = (tvNameSender ?: viewReply ?: getViewContentMain())?.layoutParams
                            as ConstraintLayout.LayoutParams
                    paramsMainView.topToTop = ConstraintLayout.LayoutParams.UNSET
                    paramsMainView.topToBottom = view.id
                } else {
                    // Without a group sender name, the topmost child is the reply view when
                    // present, otherwise the content.
                    val paramsMainView = (viewReply ?: getViewContentMain())?.layoutParams
                            as ConstraintLayout.LayoutParams
                    paramsMainView.topToTop = ConstraintLayout.LayoutParams.UNSET
                    paramsMainView.topToBottom = view.id
                }
                view.layoutParams = params
                view.setPadding(
                    0,
                    AndroidUtils.convertDpToPx(R.dimen.ms_margin_contents_message, view.context),
                    0, 0
                )
                rootViewMessage?.addView(view)
                view.text = Utils.convertToTimeString(
                    view.resources,
                    message.time
                )
                // Text size follows the user's font setting plus 13 dip. For example, a setting of
                // 2 gives 15 dip.
                val fontSize = settingHandler.fontSize + 13
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize.toFloat())
                // Stored so that later binds take the resize branch, and so that
                // checkShowNameSender can anchor a newly created name below this header.
                tvTimeTop = view
            } else {
                if (isCollapsed) {
                    // Setting the layout params again after changing the height makes the view
                    // request a new layout, so the new height takes effect.
                    tvTimeTop?.layoutParams?.height = 1
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                } else {
                    tvTimeTop?.layoutParams?.height =
                        Utils.dpToPx(30f, context)
                    tvTimeTop?.layoutParams = tvTimeTop?.layoutParams
                }
                tvTimeTop?.text = Utils.convertToTimeString(resources, message.time)
            }
        }
    }
}
