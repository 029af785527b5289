/*
 * Feeds a chat screen's RecyclerView. Each row is a DataMessageAdapter whose type, and for message
 * rows whose Message fields, pick a numeric view type in getItemTypeOther. createViewHolderOther
 * inflates the fixed row kinds itself and passes every other view type to
 * MessageViewHolderFactory, attaching the click, smart-text and audio-play callbacks held at that
 * moment. onBindViewHolder binds send or receive holders and works out a message's grouping
 * position with defineTypePositionType when the message asks for it. It also decides whether text
 * bubbles show their time line. The listener setters and icPlayClick should run before holders are
 * created, because each holder gets a copy only when it is built.
 */
package com.jalrolix.mochasdknew.ui.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseLoadMoreAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.factory.MessageViewHolderFactory
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.ui.chat.viewholder.TimeTopMessageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseReceiveViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseSendViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.CreateGroupNotificationViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.NotificationViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveRecordViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecordAudioViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendTextViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SurveyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.TypingViewHolder
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.SmartTextClickListener
import com.jalrolix.mochasdknew.widget.ViewSurveyMessage
import timber.log.Timber

/**
 * The conversation may be null. In that case send holders are left unbound in onBindViewHolder,
 * and a create-group notification row cannot be built because that branch asserts non-null.
 */
class MessageListAdapter(
    private val context: Context,
    private val conversation: Conversation?,
    private val onClickTag: TagMember.OnClickTag
) : BaseLoadMoreAdapter<DataMessageAdapter<Any>, BaseViewHolder<DataMessageAdapter<Any>>>() {
    private var layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Built once with the inflater, URL config and conversation, so every holder it creates shares
     * these same three inputs.
     */
    private var chatViewHolderFactory: MessageViewHolderFactory = MessageViewHolderFactory(
        layoutInflater, UrlConfigHelper.getInstance(context), conversation
    )
    /**
     * Read at click time by the item click lambda, but copied into each factory-made holder when
     * that holder is created.
     */
    private var clickMessageListener: MessageAdapterListener? = null
    private var smartTextClickListener: SmartTextClickListener? = null
    private var totalBindViewViewHolder: Long = 0
    /**
     * Running total in milliseconds across every holder this adapter has created, logged after
     * each creation.
     */
    private var totalTimeCreateViewHolder: Long = 0
    private var fontSizeSetting: Int
    /**
     * Passed to drawReactView on every message bind. It stays -1 until the owner sets it, and
     * changing it only affects rows bound afterwards.
     */
    var lastReceiveMessage: Long = -1
    var isLastPage: Boolean = false
    /**
     * One list shared by every survey holder. It is created on first use and is also open to
     * outside code.
     */
    var cacheViewSurveyMessage: MutableList<ViewSurveyMessage>? = null
    /**
     * Builds holders for the view types produced by getItemTypeOther. The base adapter's own
     * types, such as 0, are not handled here.
     */
    override fun createViewHolderOther(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<DataMessageAdapter<Any>> {
        var viewHolder: BaseViewHolder<DataMessageAdapter<Any>>
        // Snapshot of the total before this creation, so the elapsed time for this call can be
        // added to it at the end.
        val firstTime = totalTimeCreateViewHolder
        val startCreateTime = System.currentTimeMillis()
        when (viewType) {
            TIME_TOP_TYPE -> {
                val view =
                    layoutInflater.inflate(R.layout.ms_item_show_time_message_sdk, parent, false)
                viewHolder = TimeTopMessageViewHolder(view)
            }

            TYPING_TYPE -> {
                val view =
                    layoutInflater.inflate(R.layout.ms_item_receive_typing_message, parent, false)
                viewHolder = TypingViewHolder(view)
                // The typing row needs the conversation, which may be null here.
                viewHolder.conversation = conversation
            }

            NOTIFICATION_MESSAGE_TYPE -> {
                val view =
                    layoutInflater.inflate(R.layout.ms_item_message_notification, parent, false)
                viewHolder = NotificationViewHolder(view)
            }

            NOTIFICATION_CREATE_GROUP_MESSAGE_TYPE -> {
                val view =
                    layoutInflater.inflate(R.layout.ms_item_create_group_message, parent, false)
                // The create-group row asserts that conversation is non-null, so it throws for an
                // adapter built without one.
                viewHolder = CreateGroupNotificationViewHolder(conversation!!, view)
            }

            SURVEY_TYPE -> {
                // The cache list is created lazily, so every survey holder receives the same list
                // instance.
                if (cacheViewSurveyMessage == null) {
                    cacheViewSurveyMessage = ArrayList()
                }
                // Survey holders get a fresh LinearLayout instead of an inflated layout, plus
                // whatever click listener is set at this moment.
                viewHolder = SurveyViewHolder(
                    LinearLayout(context), cacheViewSurveyMessage!!, clickMessageListener
                )
            }

            else -> {
                // Every remaining view type, send and receive bubbles alike, comes from the
                // factory along with the current smart-text listener.
                viewHolder = chatViewHolderFactory.createMessageViewHolder(
                    viewType, parent, smartTextClickListener
                )
                viewHolder.clickListener = clickMessageListener
                // Tapping any bubble's background asks the listener to hide the keyboard. The
                // listener is looked up at tap time, so a later bindMessageClickListener still
                // takes effect here.
                viewHolder.itemView.setOnClickListener(
                    View.OnClickListener { clickMessageListener?.hideKeyboard() })
                // Only the two voice-record holders get the play callback. A holder created before
                // icPlayClick is set keeps null.
                if (viewHolder is SendRecordAudioViewHolder) {
                    viewHolder.icPlayClick = icPlayClick
                }
                if (viewHolder is ReceiveRecordViewHolder) {
                    viewHolder.icPlayClick = icPlayClick
                }
            }
        }
        // Example: with a prior total of 40 ms and a creation that took 5 ms, the total becomes
        // 45.
        totalTimeCreateViewHolder =
            firstTime + (System.currentTimeMillis() - startCreateTime)
        Timber.d("total time create view holder = $totalTimeCreateViewHolder")
        return viewHolder
    }

    /**
     * Should be called before the list first lays out, since holders created earlier keep the
     * previous listener.
     */
    fun bindMessageClickListener(clickMessageListener: MessageAdapterListener) {
        this.clickMessageListener = clickMessageListener
    }

    fun bindSmartTextClickListener(smartTextClickListener: SmartTextClickListener?) {
        this.smartTextClickListener = smartTextClickListener
    }

    /**
     * Message holders get custom binding, survey rows bind their whole DataMessageAdapter, and
     * every other row falls back to the base adapter.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<DataMessageAdapter<Any>>, position: Int) {
        Timber.d("on bind view: $position")
        if (holder is BaseMessageViewHolder) {
            // Asserts the row is MESSAGE_TYPE, because getMessageByPosition returns null for other
            // rows.
            val message = getMessageByPosition(position)!!
            // The grouping position is computed only for messages that ask for it, and it is
            // written back onto the Message itself.
            if (message.isNeedDefinePositionType) {
                message.positionType = defineTypePositionType(position)
            }
            val baseMessageViewHolder = holder
            baseMessageViewHolder.onClickTag = onClickTag
            if (holder is BaseSendViewHolder) {
                // Send bubbles are bound only when a conversation exists, so that the newest seen
                // time can be passed in for the seen state.
                if (conversation != null) {
                    holder.bindMessage(
                        items!![position], conversation.timeSendMessageWasSeenNewest
                    )
                }
            } else if (holder is BaseReceiveViewHolder) {
                // Receive bubbles look up the sender in the in-memory contacts by sender number
                // and pass the result as the displayed name.
                if (items != null && items!![position] != null && items!![position].data != null) {
                    val mess = items!![position].data as Message
                    val senderName =
                        ContactHandler.getInstance(context).findPhoneNumberInMem(mess.senderNumber)
                    holder.binData(items!![position], senderName)
                }
            }
            // The info line is only for plain text bubbles, whether sent or received, and only
            // when the message flags isShowInfo.
            if (message.isShowInfo
                && (holder is SendTextViewHolder || holder is ReceiveTextViewHolder)
            ) {
                val previousDataMessageAdapter = if (position > 0) {
                    items?.get(position - 1)
                } else {
                    null
                }
                // The time is hidden only when the row just above is a TIME_TOP_TYPE header. At
                // position 0 there is no row above, so the time shows.
                val showTime = previousDataMessageAdapter == null || previousDataMessageAdapter.type != TIME_TOP_TYPE
                // The second flag is false only for the last row. Example: with 20 items, position
                // 19 passes false.
                baseMessageViewHolder.showInfoMessage(showTime, position != itemCount - 1)
            }
            baseMessageViewHolder.drawReactView(lastReceiveMessage)
        } else if (holder is SurveyViewHolder) {
            // Asserts that the item exists, then hands the whole row to the survey holder.
            holder.bindObject(getItem(position)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Rows of type 0 keep view type 0. Every other row is resolved by getItemTypeOther.
        return if (items?.get(position)?.type == 0) {
            0
        } else getItemTypeOther(position)
    }

    override fun getItemTypeOther(position: Int): Int {
        val dataMessageAdapter = items!![position]
        // Only message rows are mapped further. Header, typing and other rows return their own
        // type.
        return if (dataMessageAdapter.type == MESSAGE_TYPE) {
            val message = dataMessageAdapter.data as Message
            // Message types 12 and 20 are shown as notifications, 17 as a survey
            if (message.messageType == Message.NOTIFY
                || message.messageType == Message.ENABLE_E2E
            ) {
                // Within notification messages, a callState of 6 selects the create-group row. Any
                // other callState uses the plain notification row.
                if (message.callState == 6) {

                    NOTIFICATION_CREATE_GROUP_MESSAGE_TYPE
                } else {
                    NOTIFICATION_MESSAGE_TYPE
                }
            } else if (message.messageType == Message.SURVEY) {
                SURVEY_TYPE
            } else if (message.direction == 0) {
                // Reached only for direction 0, so this branch maps to SEND_ types. Any other
                // direction takes the RECEIVE_ branch below. A non-null replyMessage selects the
                // _REPLY variants.
                if (message.replyMessage != null) {
                    // Stickers are checked before the when, so a sticker that replies to something
                    // gets the same view type as a plain sticker.
                    if (message.messageType == Message.STICKER)
                        SEND_STICKER_MESSAGE
                    else
                        when (message.messageType) {
                            Message.TEXT -> {
                                SEND_TEXT_MESSAGE_REPLY
                            }

                            Message.IMAGE -> {
                                SEND_IMAGE_MESSAGE_REPLY
                            }

                            Message.FILE -> {
                                SEND_FILE_MESSAGE_REPLY
                            }

                            Message.VOICE_MAIL -> {
                                SEND_RECORD_MESSAGE_REPLY
                            }

                            Message.SHARE_VIDEO -> {
                                SEND_VIDEO_MESSAGE_REPLY
                            }

                            Message.LOCATION -> {
                                SEND_LOCATION_MESSAGE_REPLY
                            }

                            Message.SHARE_CONTACT -> {
                                SEND_CONTACT_MESSAGE_REPLY
                            }

                            // Voice, video and outgoing call messages all share one call view
                            // type, with no reply variant.
                            Message.CALL -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.VIDEO_CALL -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.CALL_OUT -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.RECALL -> {
                                SEND_RECALL_MESSAGE
                            }

                            else -> {
                                // An unmatched send reply falls back to the row type, which is
                                // MESSAGE_TYPE (2) in this branch.
                                dataMessageAdapter.type

                            }
                        }

                } else {

                    if (message.messageType == Message.STICKER)
                        SEND_STICKER_MESSAGE
                    else
                        when (message.messageType) {
                            Message.TEXT -> {

                                // URL detection applies only to non-reply text, so a reply that
                                // contains a link still uses SEND_TEXT_MESSAGE_REPLY.
                                if (Utils.isContainsUrl(message.content)) {
                                    SEND_LINK_MESSAGE
                                } else {
                                    SEND_TEXT_MESSAGE
                                }
                            }

                            Message.IMAGE -> {
                                SEND_IMAGE_MESSAGE
                            }

                            Message.FILE -> {
                                SEND_FILE_MESSAGE
                            }

                            Message.VOICE_MAIL -> {
                                SEND_RECORD_MESSAGE
                            }

                            Message.SHARE_VIDEO -> {
                                SEND_VIDEO_MESSAGE
                            }

                            Message.LOCATION -> {
                                SEND_LOCATION_MESSAGE
                            }

                            Message.SHARE_CONTACT -> {
                                SEND_CONTACT_MESSAGE
                            }

                            Message.CALL -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.VIDEO_CALL -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.CALL_OUT -> {
                                SEND_CALL_MESSAGE
                            }

                            Message.RECALL -> {
                                SEND_RECALL_MESSAGE
                            }

                            else -> {
                                dataMessageAdapter.type
                            }
                        }
                }
            } else {
                // Received messages also map IMAGE_LINK and DEEPLINK, which the send branches do
                // not handle. Those types fall back to 2 when sent.
                if (message.replyMessage != null) {
                    when (message.messageType) {
                        Message.TEXT -> {
                            RECEIVE_TEXT_MESSAGE_REPLY
                        }

                        Message.IMAGE -> {
                            RECEIVE_IMAGE_MESSAGE_REPLY
                        }

                        Message.FILE -> {
                            RECEIVE_FILE_MESSAGE_REPLY
                        }

                        Message.VOICE_MAIL -> {
                            RECEIVE_RECORD_MESSAGE_REPLY
                        }

                        Message.SHARE_VIDEO -> {
                            RECEIVE_VIDEO_MESSAGE_REPLY
                        }

                        Message.LOCATION -> {
                            RECEIVE_LOCATION_MESSAGE_REPLY
                        }

                        Message.SHARE_CONTACT -> {
                            RECEIVE_CONTACT_MESSAGE_REPLY
                        }

                        Message.CALL -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.VIDEO_CALL -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.CALL_OUT -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.IMAGE_LINK -> {
                            RECEIVE_IMAGE_LINK_MESSAGE
                        }

                        Message.DEEPLINK -> {
                            RECEIVE_DEEP_LINK_MESSAGE
                        }

                        Message.STICKER -> {
                            SEND_VOICE_STICKER_MESSAGE
                        }

                        Message.RECALL -> {
                            RECEIVE_RECALL_MESSAGE
                        }

                        else -> {
                            // As on the send side, an unmatched received type falls back to
                            // MESSAGE_TYPE (2).
                            dataMessageAdapter.type
                        }
                    }
                } else {
                    when (message.messageType) {
                        Message.TEXT -> {
                            // Received text containing a URL uses the link layout. Example: any
                            // content that Utils.isContainsUrl accepts gets 56 instead of 40.
                            if (Utils.isContainsUrl(message.content)) {
                                RECEIVE_LINK_MESSAGE
                            } else {
                                RECEIVE_TEXT_MESSAGE
                            }
                        }

                        Message.IMAGE -> {
                            RECEIVE_IMAGE_MESSAGE
                        }

                        Message.FILE -> {
                            RECEIVE_FILE_MESSAGE
                        }

                        Message.VOICE_MAIL -> {
                            RECEIVE_RECORD_MESSAGE
                        }

                        Message.SHARE_VIDEO -> {
                            RECEIVE_VIDEO_MESSAGE
                        }

                        Message.LOCATION -> {
                            RECEIVE_LOCATION_MESSAGE
                        }

                        Message.SHARE_CONTACT -> {
                            RECEIVE_CONTACT_MESSAGE
                        }

                        Message.CALL -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.VIDEO_CALL -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.IMAGE_LINK -> {
                            RECEIVE_IMAGE_LINK_MESSAGE
                        }

                        Message.DEEPLINK -> {
                            RECEIVE_DEEP_LINK_MESSAGE
                        }

                        Message.CALL_OUT -> {
                            RECEIVE_CALL_MESSAGE
                        }

                        Message.RECALL -> {
                            RECEIVE_RECALL_MESSAGE
                        }

                        Message.STICKER -> {
                            SEND_VOICE_STICKER_MESSAGE
                        }

                        else -> {
                            dataMessageAdapter.type
                        }
                    }
                }
            }
        } else {
            // Non-message rows keep their stored type, for example TIME_TOP_TYPE 3 or TYPING_TYPE
            // 1.
            dataMessageAdapter.type
        }
    }

    // Returns 0 for a single message, 1 for the first, 2 for a middle and 3 for the last message of a group
    fun defineTypePositionType(position: Int): Int {
        var type = 0
        // A non-message row at this position returns 0.
        val currentMessage = getMessageByPosition(position)
        if (currentMessage != null) {
            val size = items!!.size
            var nextMessage: Message?
            if (position == 0) {
                // The first row only looks forward. A neighbouring NOTIFY message is treated as
                // absent, so it breaks a group.
                nextMessage = getMessageByPosition(position + 1)
                if (nextMessage != null && nextMessage.messageType == Message.NOTIFY) {
                    nextMessage = null
                }
                if (nextMessage != null && nextMessage.isNeedDefinePositionType && itemCount > 1) {
                    // The window is 10 * 60 * 1000 = 600000 ms. Example: the same sender at
                    // 12:00:00 and 12:09:59 gives 1, while a gap of 12:00 to 12:11 gives 0.
                    if (currentMessage.senderNumber == nextMessage.senderNumber && nextMessage.time - currentMessage.time < 10 * 60 * 1000) {
                        type = 1
                    }
                }
                return type
            }
            // The last row only looks backward. The variable named nextMessage actually holds the
            // message at position - 1 here.
            if (position == size - 1) {
                nextMessage = getMessageByPosition(position - 1)
                if (nextMessage != null && nextMessage.messageType == Message.NOTIFY) {
                    nextMessage = null
                }
                if (nextMessage != null && nextMessage.isNeedDefinePositionType && currentMessage.senderNumber == nextMessage.senderNumber && currentMessage.time - nextMessage.time < 10 * 60 * 1000) {
                    type = 3
                }
                return type
            } else {
                // A middle row checks both neighbours. Each neighbour is nulled if it is a NOTIFY
                // message or not a message row.
                var prevMessage: Message? = getMessageByPosition(position - 1)
                if (prevMessage != null && prevMessage.messageType == Message.NOTIFY) {
                    prevMessage = null
                }
                nextMessage = getMessageByPosition(position + 1)
                if (nextMessage != null && nextMessage.messageType == Message.NOTIFY) {
                    nextMessage = null
                }
                if (prevMessage != null && nextMessage != null) {
                    // Example: the same sender at 12:00, 12:03 and 12:05 makes the middle message
                    // 2, since both gaps are under ten minutes and both neighbours take part in
                    // grouping.
                    if (nextMessage.isNeedDefinePositionType && prevMessage.isNeedDefinePositionType && currentMessage.senderNumber == prevMessage.senderNumber && currentMessage.senderNumber == nextMessage.senderNumber && nextMessage.time - currentMessage.time < 10 * 60 * 1000 && currentMessage.time - prevMessage.time < 10 * 60 * 1000) {
                        return 2

                    } else if (currentMessage.senderNumber == prevMessage.senderNumber && currentMessage.time - prevMessage.time < 10 * 60 * 1000 && prevMessage.isNeedDefinePositionType) {
                        // The group continues only from above, so this message closes it.
                        return 3

                    } else if (currentMessage.senderNumber == nextMessage.senderNumber &&
                        nextMessage.time - currentMessage.time < 10 * 60 * 1000 &&
                        nextMessage.isNeedDefinePositionType
                    ) {
                        // The group continues only below, so this message opens it.
                        return 1

                    } else {
                        return 0
                    }
                } else if (prevMessage != null) {
                    // The next neighbour is missing or is a notification, so only a link to the
                    // previous message can make this the last message of a group.
                    if (currentMessage.senderNumber == prevMessage.senderNumber && currentMessage.time - prevMessage.time < 10 * 60 * 1000 && prevMessage.isNeedDefinePositionType) {
                        return 3
                    }
                    return 0
                } else if (nextMessage != null) {
                    // When this check fails, control falls through to the final return of 0.
                    if (currentMessage.senderNumber == nextMessage.senderNumber && nextMessage.time - currentMessage.time < 10 * 60 * 1000 && nextMessage.isNeedDefinePositionType) {
                        return 1
                    }
                }
            }
        }
        return 0
    }

    fun defineShowTimeUp(position: Int): Boolean {
        // The time header shows at position 0, after a non-message row, or when the gap to the
        // previous message exceeds ten minutes. Example: 12:00 followed by 12:15 gives true, while
        // 12:00 followed by 12:05 gives false.
        return position == 0 || (items!![position - 1].data !is Message || (items!![position].data as Message).time - (items!![position - 1].data as Message).time > 10 * 60 * 1000)
    }


    val currentConversation: Conversation?
        get() = conversation

    fun getMessageByPosition(position: Int): Message? {
        // Out-of-range positions, including -1 and itemCount, return null instead of throwing. The
        // neighbour lookups in defineTypePositionType rely on this.
        if (items == null || position < 0 || position >= itemCount) {
            return null
        }
        // Only MESSAGE_TYPE rows yield a Message. Header, typing and other rows yield null.
        val isMessage =
            items != null && items!![position] != null && items!![position].type == MESSAGE_TYPE
        return if (isMessage) items!![position].data as Message else null
    }

    fun getItemPositionByPacketId(packetId: String?): Int {
        // Returns -1 for a null or empty id, missing items, or no match. Otherwise it returns the
        // index of the first match found by a linear scan.
        if (packetId == null || packetId.isEmpty() || items == null) return -1
        for (i in items!!.indices) {
            // The data's class is checked here rather than the row type, so any row holding a
            // Message can match.
            if (items!![i].data is Message) {
                val mess = items!![i].data as Message
                if (packetId == mess.packetId) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Given to voice-record holders only when they are created. The holder calls it with its
     * position when play is tapped.
     */
    var icPlayClick: ((position: Int) -> Unit)? = null

    /**
     * View types come in groups: 1 to 3 for row kinds, 10 to 29 for sent bubbles, 40 to 57 for
     * received bubbles and 100 to 104 for special rows. New values must not collide with the
     * factory's mapping.
     */
    companion object {
        const val TYPING_TYPE = 1
        const val TIME_TOP_TYPE = 3
        const val MESSAGE_TYPE = 2
        const val NOTIFICATION_MESSAGE_TYPE = 100
        const val NOTIFICATION_CREATE_GROUP_MESSAGE_TYPE = 101
        const val RECEIVE_IMAGE_LINK_MESSAGE = 102
        const val RECEIVE_DEEP_LINK_MESSAGE = 103
        const val SURVEY_TYPE = 104

        const val SEND_TEXT_MESSAGE = 10
        const val SEND_IMAGE_MESSAGE = 11
        const val SEND_FILE_MESSAGE = 12
        const val SEND_RECORD_MESSAGE = 13
        const val SEND_CONTACT_MESSAGE = 14
        const val SEND_LOCATION_MESSAGE = 15
        const val SEND_VIDEO_MESSAGE = 16
        const val SEND_CALL_MESSAGE = 17
        const val SEND_TEXT_MESSAGE_REPLY = 18
        const val SEND_IMAGE_MESSAGE_REPLY = 19
        const val SEND_FILE_MESSAGE_REPLY = 20
        const val SEND_RECORD_MESSAGE_REPLY = 21
        const val SEND_CONTACT_MESSAGE_REPLY = 22
        const val SEND_LOCATION_MESSAGE_REPLY = 23
        const val SEND_VIDEO_MESSAGE_REPLY = 24
        const val SEND_RECALL_MESSAGE = 25
        const val SEND_LINK_MESSAGE = 28
        const val SEND_STICKER_MESSAGE=29


        const val RECEIVE_TEXT_MESSAGE = 40
        const val RECEIVE_IMAGE_MESSAGE = 41
        const val RECEIVE_FILE_MESSAGE = 42
        const val RECEIVE_RECORD_MESSAGE = 43
        const val RECEIVE_CONTACT_MESSAGE = 44
        const val RECEIVE_LOCATION_MESSAGE = 45
        const val RECEIVE_VIDEO_MESSAGE = 46
        const val RECEIVE_CALL_MESSAGE = 47
        const val RECEIVE_TEXT_MESSAGE_REPLY = 48
        const val RECEIVE_IMAGE_MESSAGE_REPLY = 49
        const val RECEIVE_FILE_MESSAGE_REPLY = 50
        const val RECEIVE_RECORD_MESSAGE_REPLY = 51
        const val RECEIVE_CONTACT_MESSAGE_REPLY = 52
        const val RECEIVE_LOCATION_MESSAGE_REPLY = 53
        const val RECEIVE_VIDEO_MESSAGE_REPLY = 54
        const val RECEIVE_RECALL_MESSAGE = 55
        const val RECEIVE_LINK_MESSAGE = 56
        const val RECEIVE_STICKER_MESSAGE= 57
        const val SEND_VOICE_STICKER_MESSAGE=57
    }

    init {
        // The font size setting is read once at construction, so a later change in settings is not
        // seen by this adapter.
        @Suppress("JoinDeclarationAndAssignment")
        fontSizeSetting = SettingHandler.getInstance(context).currentSettingFontSize
    }
}
