package com.jalrolix.mochasdknew.ui.conversations

import android.graphics.Typeface
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.util.Utils

/**
 * One conversation row. Each bind* method redraws one part, so the controller can refresh only what
 * changed (see ConversationChangeAction).
 */
class ConversationViewHolder(
    view: View,
    private val adapter: ConversationListAdapter,
    private val clickListener: ConversationAdapterClick<Conversation>
) : BaseViewHolder<Any>(view) {
    private val imgAvatar: AppCompatImageView = view.findViewById(R.id.imgAvatar)
    private val tvName: AppCompatTextView = view.findViewById(R.id.tvName)
    private val tvContent: AppCompatTextView = view.findViewById(R.id.tvContent)
    private val tvTime: AppCompatTextView = view.findViewById(R.id.tvTime)
    private val tvUnread: AppCompatTextView = view.findViewById(R.id.tvUnread)
    private val icSendFailure: AppCompatImageView = view.findViewById(R.id.icSendFailure)
    private val icOffNotify: AppCompatImageView = view.findViewById(R.id.icOffNotify)
    private val icPin: AppCompatImageView = view.findViewById(R.id.icPin)
    private val checkbox: AppCompatCheckBox = view.findViewById(R.id.checkbox)

    private val conversation: Conversation? get() = data as? Conversation

    init {
        view.setOnClickListener {
            clickListener.itemClick(conversation, bindingAdapterPosition, this)
        }
        view.setOnLongClickListener {
            // A long press in select mode is an ordinary tap: it toggles the row.
            if (adapter.inSelectMode) {
                clickListener.itemClick(conversation, bindingAdapterPosition, this)
            } else {
                clickListener.itemLongClick(conversation, bindingAdapterPosition, this)
            }
            true
        }
        // The check box selects like a row tap (the fragment keeps the selection there), then reports
        // the new state.
        checkbox.setOnClickListener {
            clickListener.itemClick(conversation, bindingAdapterPosition, this)
            conversation?.let { clickListener.clickCheckBox(it, it.isSelect) }
        }
    }

    override fun bindObject(data: Any) {
        super.bindObject(data)
        bindName()
        bindAvatar()
        bindContent()
        bindMessageUnRead()
        bindLastMessageStatus()
        bindOnOffNotify()
        setPinState()
        showSelectMode(adapter.inSelectMode, false)
    }

    fun bindName() {
        val conversation = conversation ?: return
        tvName.text = conversation.getConversationName(context)
    }

    fun bindAvatar() {
        val conversation = conversation ?: return
        AvatarLoaderManager.getInstance().showAvatarConversation(imgAvatar, conversation)
    }

    /**
     * Draft first, then "typing", then the last message's preview.
     */
    fun bindContent() {
        val conversation = conversation ?: return
        // lastSendMessage is the chat screen's own mark; the row shows the last of the messages.
        val lastMessage = if (conversation.getLastChangeThread() > 0) conversation.messages.lastOrNull() else null
        tvContent.text = when {
            !conversation.draftMessage.isNullOrEmpty() -> conversation.draftMessage
            conversation.isTyping -> context.getString(R.string.ms_typing)
            lastMessage != null -> Utils.getContentMessageFull(lastMessage, context, conversation.groupName, false) ?: ""
            else -> ""
        }
    }

    /**
     * Unread count as a badge (more than 99 shows "99+"); unread rows have a bold name and content.
     */
    fun bindMessageUnRead() {
        val conversation = conversation ?: return
        val unread = conversation.messageUnread
        if (unread > 0) {
            tvUnread.visibility = View.VISIBLE
            tvUnread.text = if (unread > 99) "99+" else unread.toString()
            tvName.setTypeface(null, Typeface.BOLD)
            tvContent.setTypeface(null, Typeface.BOLD)
        } else {
            tvUnread.visibility = View.GONE
            tvName.setTypeface(null, Typeface.NORMAL)
            tvContent.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Time of the last change, and the failure mark when my last message could not be sent (status 2).
     */
    fun bindLastMessageStatus() {
        val conversation = conversation ?: return
        tvTime.text = Utils.formatCommonTime(context, conversation.getLastChangeThread())
        val lastMessage = if (conversation.getLastChangeThread() > 0) conversation.messages.lastOrNull() else null
        icSendFailure.visibility =
            if (lastMessage != null && lastMessage.direction == 0 && lastMessage.status == 2) View.VISIBLE else View.GONE
    }

    fun bindOnOffNotify() {
        val conversation = conversation ?: return
        icOffNotify.visibility =
            if (ConversationHandler.getInstance(context).isBlockPushChat(conversation.conversationKey)) View.VISIBLE else View.GONE
    }

    fun setPinState() {
        val conversation = conversation ?: return
        icPin.visibility = if (conversation.getPinTime(adapter.tab) > 0) View.VISIBLE else View.GONE
    }

    /**
     * Shows the check box in select mode, ticked when the conversation is selected. The animation flag
     * is accepted for the callers; the row switches at once.
     */
    fun showSelectMode(isSelectMode: Boolean, isAnimation: Boolean) {
        val conversation = conversation
        checkbox.visibility = if (isSelectMode) View.VISIBLE else View.GONE
        checkbox.isChecked = isSelectMode && conversation?.isSelect == true
    }
}
