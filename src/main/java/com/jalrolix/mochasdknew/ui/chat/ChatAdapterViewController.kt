/*
 * Connects a chat RecyclerView to its MessageListAdapter. It turns batches of Message objects into
 * adapter rows: messages, time headers, a load-more row on top and a typing row at the bottom. It
 * decides when and how to scroll, and it updates bound view holders in place where it can, falling
 * back to notifyItemChanged. bind must run first, because almost every method reads the lateinit
 * fields it sets. Paging runs through isLoadingMore and isLastPage: the adapter's load-more
 * callback asks the view model for older pages, and addMessages prepends them as they return.
 * Audio playback shares currentPositionClick across the click handler, the MediaPlayerHandler
 * callbacks and a one-second Handler ticker, while the reply search scans a snapshot on a
 * single-thread executor and pages back until it finds the target.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MediaListener
import com.jalrolix.mochasdknew.common.MediaPlayerHandler
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.model.event.EventChangeMessage
import com.jalrolix.mochasdknew.recyclerview_extension.BottomSmoothScroller
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageAdapterListener
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageListAdapter
import com.jalrolix.mochasdknew.ui.chat.adapter.Typing
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseReceiveViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseSendViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveImageViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveRecordViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveStickerViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoReplyViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.ReceiveVideoViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecordAudioViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendStickerViewHolder
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.TypingViewHolder
import com.jalrolix.mochasdknew.ui.reaction_detail.ReactionDetailBottomSheet
import com.jalrolix.mochasdknew.util.AnimationUtil
import com.jalrolix.mochasdknew.util.DeeplinkHelper
import com.jalrolix.mochasdknew.util.openStickerPreviewScreen
import com.jalrolix.mochasdknew.widget.SmartTextClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Registers itself as the MediaPlayerHandler listener, the adapter's message click listener and
 * its smart-text listener. All three callback streams therefore land in one object and share the
 * position state held in the fields below.
 */
class ChatAdapterViewController : MediaListener(), MessageAdapterListener, SmartTextClickListener {

    /**
     * Adapter position of a message whose send state was expanded, or -1. Only
     * resetWhenDestroyView reads it, clearing isShowSendState on that row when the value is 0 or
     * more.
     */
    private var oldCurrentTextShowState = -1
    private var recyclerView: RecyclerView? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var messageListAdapter: MessageListAdapter
    private lateinit var conversation: Conversation
    /**
     * Adapter position of the audio or file message last clicked for playback or download, or -1
     * for none. Several checks use > 0 rather than >= 0, so position 0 is treated as no selection
     * there.
     */
    private var currentPositionClick = -1
    private lateinit var context: Context
    /**
     * Position reported by the last long click. deleteMessage uses it as a fast path when it still
     * points at the deleted message, then resets it to -1.
     */
    var currentLongClick = -1
    /**
     * Set by the adapter's load-more callback before the delayed request. addMessages clears it
     * once a non-empty older page has been prepended.
     */
    var isLoadingMore = false
    /**
     * Becomes true when a page comes back empty or with fewer than 20 messages. After that, the
     * reply search stops paging and the adapter is told no older rows exist.
     */
    var isLastPage = false
    private lateinit var viewController: ChatFragmentViewController
    /**
     * The single message whose info row is expanded, so clicking a different message can collapse
     * it first.
     */
    private var oldMessageShowInfo: Message? = null
    /**
     * Set by scrollToBottom and cleared when scrolling goes idle. While it is set,
     * addReceiveMessages treats the list as being at the bottom even if the last row is not laid
     * out yet.
     */
    private var isScrolledToBottom = false

    private lateinit var chatViewModel: ChatViewModel

    /**
     * First adapter position of messages that arrived while the user was scrolled up, or -1 when
     * the new-message banner is hidden. The scroll listener clears it once that position comes
     * into view.
     */
    private var newMessageIndex = -1

    private lateinit var chatFragmentNavigator: ChatFragmentNavigator
    private var chatFragment: ChatFragment? = null
    /**
     * Set by recyclerViewTouch and never cleared here. Once true, onLayoutChange only follows the
     * bottom when the last row is fully visible.
     */
    private var userTouchRecyclerView = false
    /**
     * True while gotoMessageWasReply's search is paging backwards. The adapter's own load-more
     * trigger is ignored during that time, so two page requests cannot overlap.
     */
    private var isFindingMessageWasReply = false
    /**
     * Packet id of the message being searched for. It is kept so the search can resume from each
     * newly prepended page.
     */
    private var packIdMessageFindReply: String? = null
    /**
     * Survey messages currently tagged with isTagAll, holding at most one per fileId; see
     * checkLastSurvey.
     */
    private var lastSurveyMessages: MutableList<Message>? = null

    /**
     * Appends the user's outgoing messages at the bottom. It moves the last-sent marker to the
     * newest of the batch, removes a typing row, adds a time header or regroups the previous row,
     * and scrolls smoothly only if the bottom was already on screen.
     */
    fun addSendMessage(messages: List<Message>) {
        // Only one row may carry isLastSendMessage. The previous holder of the marker loses it,
        // and its visible row hides its send state through notifyChangeLastMessage before the new
        // batch takes the marker.
        if (this.conversation.lastSendMessage != null) {
            this.conversation.lastSendMessage?.isLastSendMessage = false
            notifyChangeLastMessage(this.conversation.lastSendMessage!!)
            this.conversation.lastSendMessage?.isLastSendMessage = false
            conversation.lastSendMessage = null
        }
        // This range test holds exactly when the list is non-empty; for example, a size of 3 gives
        // 2 in 0..2. An empty batch returns here, before any other row or marker has changed.
        if (messages.size - 1 in 0..(messages.size - 1)) {
            messages[messages.size - 1].isLastSendMessage = true
            conversation.lastSendMessage = messages[messages.size - 1]
        } else {
            return
        }
        val listMessage =
            addTimeTopToListMessage(messages)
        val lastMessage = getLastMessage()
        // Computed before the typing row is removed, so the typing row is skipped. For example, 10
        // rows with typing at index 9 give 8, the last real message.
        val positionLastMessage = if (isHasTyping()) messageListAdapter.itemCount - 2 else messageListAdapter.itemCount - 1
        if (isHasTypingViewHolder) {
            hideTypingSendMessage(lastMessage)
        }

        // Read before the new rows are added. Afterwards the last adapter index points at a new
        // row, and the result would be false whenever the new rows are off screen.
        val isLastItemShowing = isLastItemShowing()
        // A gap of more than 10 minutes starts a new time header (item type 3)
        if (lastMessage != null && messages[0].time - lastMessage.time > 600000L) {
            // Example: a last message at 12:00:00 and a new one at 12:10:01 are 601000 ms apart,
            // so a header with the new batch's first time goes on top of the batch.
            listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
        } else if (lastMessage != null) {
            // Within 10 minutes of a previous sent row (direction 0), that row's grouping is
            // recomputed so it joins the new messages visually.
            if (positionLastMessage >= 0 && lastMessage.direction == 0) {
                notifyChangePositionType(positionLastMessage, messages[0])
            }
        } else {
            listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
        }
        messageListAdapter.notifyItemChanged(0, false)
        messageListAdapter.addItems(listMessage)
        // A smooth scroll happens only when the user was already at the bottom; otherwise the list
        // jumps to the last row.
        scrollToBottom(isLastItemShowing)
        val t = System.currentTimeMillis()
        // Neighbouring rows changed, so item decorations are recomputed; the time taken is logged.
        recyclerView?.invalidateItemDecorations()
        Timber.d("Time invalid Decorations = ${System.currentTimeMillis() - t}")
    }

    /**
     * Receives download requests from clickMessageFile for received files that have not been
     * downloaded. If it is null, those requests are dropped.
     */
    var chatAdapterDelegate: AdapterControllerDelegate? = null

    /**
     * The single method has an empty default body, so an implementer only overrides what it needs.
     */
    interface AdapterControllerDelegate {
        fun requestDownloadMessageFile(message: Message) {}
    }

    /**
     * A single thread runs reply scans one at a time, in the order they are submitted.
     */
    private val executorAdapter: Executor by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Runs on Dispatchers.Default, and findMessageWasReply switches its launches to Main.
     * resetWhenDestroyView cancels it; the lazy value is not recreated, so later launches from
     * this controller do not run.
     */
    private val coroutineScopeAdapter: CoroutineScope by lazy { CoroutineScope(Dispatchers.Default) }

    /**
     * Must be called before any method that reads the lateinit fields, or those throw
     * UninitializedPropertyAccessException. The RecyclerView must already have a
     * LinearLayoutManager, since the cast below throws otherwise.
     */
    fun bind(
        messageListAdapter: MessageListAdapter,
        recyclerView: RecyclerView,
        chatViewModel: ChatViewModel,
        navigator: ChatFragmentNavigator,
        chatFragment: ChatFragment,
        viewController: ChatFragmentViewController,
        conversation: Conversation
    ) {
        this.chatFragment = chatFragment
        this.chatFragmentNavigator = navigator
        this.context = recyclerView.context
        this.viewController = viewController
        this.messageListAdapter = messageListAdapter
        // Play-button taps arrive as adapter positions and go to handleClickPlayAudio.
        messageListAdapter.icPlayClick = { handleClickPlayAudio(it) }
        this.recyclerView = recyclerView
        this.chatViewModel = chatViewModel
        this.conversation = conversation
        linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        messageListAdapter.loadMoreCallBack = setLoadMoreCallBack@{
            // Ignored while a page is in flight or a reply search is driving loading itself. The
            // flag is set before the delayed request, so a second trigger inside 150 ms is
            // ignored.
            if (isFindingMessageWasReply || isLoadingMore) {
                return@setLoadMoreCallBack
            }
            isLoadingMore = true
            // The page request reaches the view model 150 ms later. Its result comes back through
            // addMessages, which prepends it and clears isLoadingMore.
            recyclerView.postDelayed({
                chatViewModel.loadMore()
            }, 150)
        }
        messageListAdapter.bindMessageClickListener(this)
        messageListAdapter.bindSmartTextClickListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // When scrolling settles, a reply target left by showMessageWasReply's smooth-scroll
            // path gets its scale pulse and the index is cleared. The programmatic-bottom flag is
            // also reset here.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (indexShowReply >= 0) {
                        val chatViewHolder = findChatViewHolder(indexShowReply)
                        if (chatViewHolder != null) {
                            chatViewHolder.getViewContentMain()?.let {
                                AnimationUtil.animationScale(it, 1.1f, 400)
                            }
                        }
                        indexShowReply = -1
                    }
                    if (isScrolledToBottom) {
                        isScrolledToBottom = false
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: new messages start at 40; as soon as the last visible position reaches
                // 40, the banner hides and the index resets to -1.
                if (newMessageIndex >= 0 && getLastPositionVisible() >= newMessageIndex) {
                    viewController.hideViewNewMessage()
                    newMessageIndex = -1
                }
            }
        })
        bottomSmoothScroller = BottomSmoothScroller(context)
    }

    private var bottomSmoothScroller: BottomSmoothScroller? = null


    /**
     * Clears display flags that this controller set on Message objects. If a clip is selected, it
     * also stops playback, detaches the media listener and stops the ticker.
     */
    fun resetWhenDestroyView() {
        if (oldCurrentTextShowState >= 0) {
            messageListAdapter.getMessageByPosition(oldCurrentTextShowState)?.let {
                it.isShowSendState = false
            }

        }
        oldMessageShowInfo?.let {
            it.isShowInfo = false
            oldMessageShowInfo = null
        }
        // The clip is paused through pauseOrPlay and then released, and only then is the listener
        // removed, so the one-second ticker stops polling the player.
        if (currentPositionClick > 0) {
            MediaPlayerHandler.getInstance(context).pauseOrPlay()
            MediaPlayerHandler.getInstance(context).release()
            MediaPlayerHandler.getInstance(context).removeListener(this)
            handleTimerMessage?.removeMessages(WHAT_TIME_AUDIO)
        }
        coroutineScopeAdapter.cancel()
    }

    private fun getLastPositionVisible(): Int {
        return linearLayoutManager.findLastVisibleItemPosition()
    }

    /**
     * Receives pages from the view model. The first load replaces the whole list and scrolls to
     * the bottom; later pages, whether from load-more or the reply search, are prepended above the
     * existing rows and repair the header and grouping at the join.
     */
    fun addMessages(messages: List<Message>) {
        Timber.d("list message size ${messages.size}")
        // An empty page, or one holding only a notify message with callState 6, counts as no data.
        // If paging was in progress, there is no older page, so isLastPage is set and row 0 (the
        // load-more row) is removed.
        if (messages.isEmpty() || (messages.size == 1 && messages[0].messageType == Message.NOTIFY && messages[0].callState == 6)) {
            if (isFindingMessageWasReply) {
                isFindingMessageWasReply = false
                Timber.e("Not find message reply")
                isLastPage = true
                messageListAdapter.items?.removeAt(0)
                messageListAdapter.notifyItemRemoved(0)
            }
            if (isLoadingMore) {
                isLastPage = true
                messageListAdapter.items?.removeAt(0)
                messageListAdapter.notifyItemRemoved(0)
            }
            return
        }
        // Counted before anything is inserted. Both flags are true only when the adapter is empty,
        // so older pages neither move lastReceiveMessage nor retag surveys.
        val listTmp = addTimeTopToListMessage(
            messages,
            getCountData() == 0,
            getCountData() == 0
        )
        if (isLoadingMore || isFindingMessageWasReply) {
            // A page shorter than 20 means nothing older exists, so the load-more row at index 0
            // is dropped permanently before the page is inserted.
            if (messages.size < 20) {
                isLastPage = true
                messageListAdapter.items?.removeAt(0)
                messageListAdapter.notifyItemRemoved(0)
                // Compares the oldest existing message (row 0, or row 1 when row 0 is a header)
                // with the newest message of the page. A gap of more than 10 minutes gives the
                // page its own header at the top.
                if (messageListAdapter.items!!.size > 0) {
                    var message = messageListAdapter.getMessageByPosition(0)
                    if (message == null)
                        message = messageListAdapter.getMessageByPosition(1)
                    if (message != null && message.time - messages[messages.size - 1].time > 600000L) {
                        listTmp.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                        messageListAdapter.items?.addAll(0, listTmp)
                        messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                    } else {
                        messageListAdapter.items?.get(0)?.data = messages[0].time
                        messageListAdapter.items?.addAll(0, listTmp)
                        messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                        recyclerView?.postDelayed({
                            messageListAdapter.items?.removeAt(listTmp.size)?.let {
                                messageListAdapter.items?.add(0, it)
                            }
                            messageListAdapter.notifyItemMoved(listTmp.size, 0)
                            changePositionType(listTmp.size + 1)
                            changePositionType(listTmp.size)
                        }, 100)
                    }
                } else {
                    listTmp.add(DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.items?.addAll(0, listTmp)
                    messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                }
            } else {
                // More pages remain, so the load-more row is lifted off, the page goes beneath it,
                // and the row is put back on top so scrolling up can trigger the next load.
                if (messageListAdapter.items!!.size > 0) {
                    val loadMoreItem = messageListAdapter.items?.removeAt(0)
                    messageListAdapter.notifyItemRemoved(0)
                    var nextMessage = messageListAdapter.getMessageByPosition(0)
                    if (nextMessage == null)
                        nextMessage = messageListAdapter.getMessageByPosition(1)
                    // Same 10-minute comparison as the last-page branch, but here the new header
                    // must sit below the load-more row, which is re-added at index 0.
                    if (nextMessage != null && nextMessage.time - messages[messages.size - 1].time > 600000L) {
                        listTmp.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                        listTmp.add(0, loadMoreItem!!)
                        messageListAdapter.items?.addAll(0, listTmp)
                        messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                    } else {
                        listTmp.add(0, loadMoreItem!!)
                        messageListAdapter.items?.addAll(0, listTmp)
                        messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                        // The existing header at index listTmp.size takes the page's oldest time
                        // and moves to index 1, under the load-more row. It is rebound because its
                        // text changed, and then the two rows around the old join are regrouped.
                        recyclerView?.postDelayed({
                            messageListAdapter.items?.removeAt(listTmp.size)?.let {
                                it.data = messages[0].time
                                messageListAdapter.items?.add(1, it)
                            }
                            messageListAdapter.notifyItemMoved(listTmp.size, 1)
                            messageListAdapter.notifyItemChanged(1)
                            changePositionType(listTmp.size + 1)
                            changePositionType(listTmp.size)
                        }, 100)
                    }
                } else {
                    listTmp.add(DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.items?.addAll(1, listTmp)
                    messageListAdapter.notifyItemRangeInserted(0, listTmp.size)
                }
            }
            isLoadingMore = false
            // The search resumes from listTmp.size, so only the rows just prepended are scanned;
            // rows below them were already searched.
            if (isFindingMessageWasReply) {
                packIdMessageFindReply?.let {
                    findMessageWasReply(listTmp.size, it)
                }
            }
        } else {
            if (messages.isEmpty()) {
                isLastPage = true
                return
            } else {
                // Initial load: the previous last-sent marker is cleared and then given to the
                // newest message, but only if that message was sent (direction 0).
                if (conversation.lastSendMessage != null) {
                    conversation.lastSendMessage?.isLastSendMessage = false
                    notifyChangeLastMessage(conversation.lastSendMessage!!)
                    conversation.lastSendMessage?.isLastSendMessage = false
                    conversation.lastSendMessage = null
                }
                val lastMessage = messages[messages.size - 1]
                if (lastMessage.direction == 0) {
                    conversation.lastSendMessage = lastMessage
                    lastMessage.isLastSendMessage = true
                }

                // The first page always starts with a header holding its oldest message's time.
                listTmp.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))

                if (messages[messages.size - 1].direction == 0) {
                    conversation.lastSendMessage = messages[messages.size - 1]
                }

                // A full page may have older messages: put the load-more item (type 0) on top
                if (messages.size >= 20) {
                    listTmp.add(0, DataMessageAdapter(0, null))
                } else {
                    isLastPage = true
                }
                // The list is replaced wholesale rather than appended, and the view jumps to the
                // bottom without animation.
                messageListAdapter.submitList(listTmp, false)

                scrollToBottom()
            }
        }
        // Every non-empty path passes the paging flag on to the adapter.
        messageListAdapter.isLastPage = isLastPage
    }

    /**
     * Wraps messages into rows in order and inserts a header before any message that comes 10
     * minutes or more after the one before it. Example: times of 0, 5 and 16 minutes give m0, m1,
     * header(16 min), m2. The caller adds the leading header. With isReceive, the last received
     * (direction 1) message in the list becomes adapter.lastReceiveMessage.
     */
    private fun addTimeTopToListMessage(
        list: List<Message>,
        isReceive: Boolean = false,
        checkSurvey: Boolean = true
    ): MutableList<DataMessageAdapter<Any>> {
        val listTmp = mutableListOf<DataMessageAdapter<Any>>()
        if (list.size > 1) {
            for (j in 0..(list.size - 2)) {
                val message = list[j]
                // In the multi-message path, a notify message with callState 6 gets no row and no
                // following header check. The final message is added whatever its type.
                if (message.messageType != Message.NOTIFY || message.callState != 6) {

                    if (isReceive && message.direction == 1) {
                        messageListAdapter.lastReceiveMessage = message.id
                    }

                    if (checkSurvey) {
                        checkLastSurvey(message)
                    }
                    listTmp.add(DataMessageAdapter(MessageListAdapter.MESSAGE_TYPE, message))

                    // The gap uses >= here, while the callers' checks against the previous batch
                    // use >, so exactly 600000 ms starts a header only inside a batch.
                    if (list[j + 1].time - message.time >= 600000L) {
                        listTmp.add(DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, list[j + 1].time))
                    }
                }

            }
            val lastMessage = list[list.size - 1]
            listTmp.add(DataMessageAdapter(MessageListAdapter.MESSAGE_TYPE, lastMessage))

            if (isReceive && lastMessage.direction == 1) {
                messageListAdapter.lastReceiveMessage = lastMessage.id
            }

            if (checkSurvey) {
                checkLastSurvey(lastMessage)
            }

        } else {

            // With zero or one message, no header is produced. A single notify message with
            // callState 6 gets no row, but it still passes through the receive and survey
            // bookkeeping.
            for (message in list) {
                if (message.messageType != Message.NOTIFY || message.callState != 6) {
                    listTmp.add(DataMessageAdapter(MessageListAdapter.MESSAGE_TYPE, message))
                }

                if (isReceive && message.direction == 1) {
                    messageListAdapter.lastReceiveMessage = message.id
                }

                if (checkSurvey) {
                    checkLastSurvey(message)
                }
            }
        }
        return listTmp
    }

    /**
     * Keeps only the newest survey message for each fileId tagged with isTagAll. An earlier tagged
     * message with the same fileId is untagged and dropped before the new one is tagged. Messages
     * are processed oldest first, so the last one seen wins.
     */
    private fun checkLastSurvey(message: Message) {
        if (message.messageType == Message.SURVEY) {
            if (lastSurveyMessages != null) {
                for (i in 0 until lastSurveyMessages!!.size) {
                    val s = lastSurveyMessages!![i]
                    if (s.fileId == message.fileId) {
                        s.isTagAll = false
                        lastSurveyMessages?.removeAt(i)
                        // Stopping right after removeAt keeps the loop from reading past the list
                        // it just shortened.
                        break
                    }
                }
            }
            if (lastSurveyMessages == null) {
                lastSurveyMessages = mutableListOf()
            }
            message.isTagAll = true
            lastSurveyMessages?.add(message)
        }
    }

    /**
     * Looks for the old last-sent row within 10 positions of the visible range. A bound send
     * holder hides its state in place; any other holder is rebound. A row outside that range is
     * not touched.
     */
    fun notifyChangeLastMessage(oldLastMessage: Message) {
        getPositionVisibleByPackId(oldLastMessage.packetId, 10)?.let { position ->
            val holder = findChatViewHolder(position)
            if (holder != null && holder is BaseSendViewHolder) {
                holder.hideViewState()
            } else {
                messageListAdapter.notifyItemChanged(position)
            }
        }
    }

    /**
     * Posted to the RecyclerView, so it runs on the main thread after pending layout work. If the
     * user is scrolled up, rows are appended without scrolling and the new-message banner is
     * shown; otherwise rows are appended and the list follows them. Finally, the row that was
     * previously the last received message has its reactions redrawn.
     */
    fun addReceiveMessages(messages: List<Message>) {

        recyclerView?.post {
            if (conversation.lastSendMessage != null) {
                conversation.lastSendMessage?.isLastSendMessage = false
                notifyChangeLastMessage(conversation.lastSendMessage!!)
                conversation.lastSendMessage?.isLastSendMessage = false
                conversation.lastSendMessage = null
            }

            // Saved before addTimeTopToListMessage moves lastReceiveMessage to the new batch, so
            // the previous row can be found and redrawn at the end.
            val oldlastReceiveMessage = messageListAdapter.lastReceiveMessage
            val listMessage =
                addTimeTopToListMessage(messages, true)

            if (!isScrolledToBottom && !isLastItemShowing()) {

                // This branch trusts the flag, while the other branch checks the actual last row
                // with isHasTyping. In both, the row is removed before positions are computed.
                if (isHasTypingViewHolder) {
                    val viewHolderByPosition =
                        findViewHolderByPosition(messageListAdapter.itemCount - 1)
                    if (viewHolderByPosition != null && viewHolderByPosition is TypingViewHolder) {
                        viewHolderByPosition.stopTyping()
                    }
                    isHasTypingViewHolder = false
                    messageListAdapter.remove(messageListAdapter.itemCount - 1)
                }

                val startTime = System.currentTimeMillis()
                recyclerView?.invalidateItemDecorations()
                Timber.d("Time invalidateItemDecorations = ${System.currentTimeMillis() - startTime}")

                val lastMessage = getLastMessage()
                // Computed after the typing row is gone, so it is the last real row. New rows
                // start at positionLastMessage + 1; for example, with 30 rows the first new row is
                // at 30.
                val positionLastMessage = messageListAdapter.itemCount - 1
                if (lastMessage != null && messages[0].time - lastMessage.time > 600000L) {
                    listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.addItems(listMessage, false)
                } else if (lastMessage != null) {
                    messageListAdapter.addItems(listMessage, false)
                    // The previous last row was received (direction 1) and is within 10 minutes,
                    // so its grouping is recomputed to join the incoming messages.
                    if (positionLastMessage >= 0 && lastMessage.direction == 1) {
                        notifyChangePositionType(positionLastMessage, messages[0])
                    }
                } else {
                    listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.addItems(listMessage, false)
                }
                // Set only if unset, so the banner keeps pointing at the oldest unread arrival
                // when several batches come in while the user is scrolled up.
                if (newMessageIndex < 0) {
                    newMessageIndex = positionLastMessage + 1
                    viewController.showViewNewMessage()
                }

            } else {
                if (isHasTyping()) {
                    val viewHolderByPosition =
                        findViewHolderByPosition(messageListAdapter.itemCount - 1)
                    if (viewHolderByPosition != null && viewHolderByPosition is TypingViewHolder) {
                        viewHolderByPosition.stopTyping()
                    }
                    isHasTypingViewHolder = false
                    messageListAdapter.remove(messageListAdapter.itemCount - 1)
                }
                val lastMessage = getLastMessage()
                val positionLastMessage = messageListAdapter.itemCount - 1
                if (lastMessage != null && messages[0].time - lastMessage.time > 600000L) {
                    listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.addItems(listMessage)
                } else if (lastMessage != null) {
                    messageListAdapter.addItems(listMessage)
                    if (positionLastMessage >= 0 && lastMessage.direction == 1) {
                        notifyChangePositionType(positionLastMessage, messages[0])
                    }
                } else {
                    listMessage.add(0, DataMessageAdapter(MessageListAdapter.TIME_TOP_TYPE, messages[0].time))
                    messageListAdapter.addItems(listMessage)
                }
                // A single message makes the list follow it smoothly and clears the banner. A
                // larger batch keeps the current position and shows the banner at the first new
                // row instead.
                if (messages.size == 1) {
                    newMessageIndex = -1
                    scrollToBottom(true)
                } else if (newMessageIndex < 0) {
                    newMessageIndex = positionLastMessage + 1
                    viewController.showViewNewMessage()
                }
                val t = System.currentTimeMillis()
                recyclerView?.invalidateItemDecorations()
                Timber.d("Time invalidateItemDecorations = ${System.currentTimeMillis() - t}")
            }

            // Searches three positions beyond the visible range. The holder redraws its reactions
            // with the new lastReceiveMessage id; an unbound row is rebound instead.
            getPositionVisibleByIdMessage(oldlastReceiveMessage, 3)?.let { position ->
                val holder = findChatViewHolder(position)
                if (holder != null) {
                    holder.drawReactView(messageListAdapter.lastReceiveMessage)
                } else {
                    messageListAdapter.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * The typing row is removed only when its holder is currently bound as the last row, but the
     * flag is cleared either way. A received last message that was grouped with the typing row
     * reverts its positionType: 1 becomes 0 and anything else becomes 3. This is the reverse of
     * the mapping showTyping applies.
     */
    private fun hideTypingSendMessage(lastMessage: Message?) {
        val viewHolderByPosition =
            findViewHolderByPosition(messageListAdapter.itemCount - 1)
        if (viewHolderByPosition != null && viewHolderByPosition is TypingViewHolder) {
            viewHolderByPosition.stopTyping()
            messageListAdapter.remove(messageListAdapter.itemCount - 1)
        }
        isHasTypingViewHolder = false
        if (lastMessage != null && lastMessage.direction == 1) {
            val chatViewHolder = findChatViewHolder(messageListAdapter.itemCount - 1)
            if (chatViewHolder != null && chatViewHolder is BaseReceiveViewHolder) {
                if (lastMessage.positionType == 1)
                    lastMessage.positionType = 0
                else lastMessage.positionType = 3
                chatViewHolder.changePositionType()
                chatViewHolder.updateStatusMessage()
            }
        }
    }

    /**
     * Waits 150 ms on the single scheduler, then scrolls on the main thread, skipping the scroll
     * if the RecyclerView is gone.
     */
    private fun delayScrollPosition(position: Int, isAccelerate: Boolean) {
        Observable.timer(150, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (recyclerView != null) {
                    scrollSmoothToPosition(position, isAccelerate)
                }
            }
    }

    /**
     * The accelerate path lets the RecyclerView smooth-scroll to the position. The other path
     * scrolls by the pixel height of the bound target row, or jumps straight to it when the row is
     * not bound. An empty adapter does nothing.
     */
    private fun scrollSmoothToPosition(position: Int, isAccelerate: Boolean) {
        if (messageListAdapter.itemCount >= 1) {
            if (isAccelerate) {
                val interpolator = AccelerateInterpolator()
                recyclerView!!.smoothScrollToPosition(position)
            } else {
                val holderByPosition = findChatViewHolder(position)
                if (holderByPosition != null) {
                    val itemHeight = holderByPosition.itemView.height
                    val interpolator = LinearInterpolator()
                    recyclerView!!.smoothScrollBy(0, itemHeight, interpolator)
                } else {
                    recyclerView!!.scrollToPosition(position)
                }
            }
        }

    }

    /**
     * Only rows within five positions of the visible range are updated. For resend uploads,
     * progress below 100 keeps the message loading and stores the percentage, while 100 or more
     * ends loading. The bound holder then redraws its progress.
     */
    fun uploadProgressUpdate(progress: FileProgress?) {
        if (progress != null) {
            getPositionVisibleByPackId(progress.packageId, 5)?.let { position ->
                if (progress.isResendAction) {
                    val message = messageListAdapter.getMessageByPosition(position)
                    if (message != null) {
                        if (progress.progress < 100) {
                            message.isLoading = true
                            message.progress = progress.progress
                        } else message.isLoading = false
                    }
                }
                findChatViewHolder(position)?.let {
                    it.bindProgress()
                }
            }
        }

    }

    /**
     * Falls back to the second-to-last row so a trailing typing row is skipped. Returns null when
     * neither of the last two rows is a message, including on an empty list.
     */
    fun getLastMessage(): Message? {
        return messageListAdapter.getMessageByPosition(messageListAdapter.itemCount - 1)
            ?: messageListAdapter.getMessageByPosition(messageListAdapter.itemCount - 2)
    }


    fun isHasTyping(): Boolean {
        val list = messageListAdapter.items
        // Item type 1 is the typing indicator
        return list != null && list.size > 0 && list[list.size - 1]?.type == MessageListAdapter.TYPING_TYPE
    }


    /**
     * Returns null when the position is not bound or its holder is not a BaseViewHolder.
     */
    private fun findViewHolderByPosition(position: Int): BaseViewHolder<*>? {
        return recyclerView?.findViewHolderForAdapterPosition(position) as? BaseViewHolder<*>
    }

    /**
     * A linear scan of the visible range, widened by number on each side and clamped to the
     * adapter. Example: visible 40..50, number 5 and 52 items give 35..51. Returns the first
     * matching position, or null. With nothing laid out, the layout manager reports -1, so the
     * scan starts at 0.
     */
    private fun getPositionVisibleByPackId(packId: String?, number: Int = 0): Int? {
        if (messageListAdapter.items != null) {
            var firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
            var lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition()
            firstVisiblePosition -= number
            if (firstVisiblePosition < 0) {
                firstVisiblePosition = 0
            }
            lastVisiblePosition += number
            if (lastVisiblePosition >= messageListAdapter.itemCount) {
                lastVisiblePosition = messageListAdapter.itemCount - 1
            }
            if (firstVisiblePosition <= lastVisiblePosition) {
                for (position in firstVisiblePosition..lastVisiblePosition) {
                    val message = messageListAdapter.getMessageByPosition(position)
                    if (message?.packetId == packId)
                        return position
                }
            }
        }

        return null
    }

    /**
     * Same widened scan as above, matched on the message id; non-message rows are skipped.
     */
    private fun getPositionVisibleByIdMessage(idMessage: Long, number: Int = 0): Int? {
        if (messageListAdapter.items != null) {
            var firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
            var lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition()
            firstVisiblePosition -= number
            if (firstVisiblePosition < 0) {
                firstVisiblePosition = 0
            }
            lastVisiblePosition += number
            if (lastVisiblePosition >= messageListAdapter.itemCount) {
                lastVisiblePosition = messageListAdapter.itemCount - 1
            }
            if (firstVisiblePosition <= lastVisiblePosition) {
                for (position in firstVisiblePosition..lastVisiblePosition) {
                    val message = messageListAdapter.getMessageByPosition(position)
                    if (message != null && message.id == idMessage)
                        return position
                }
            }
        }
        return null
    }


    /**
     * Null when the packet is more than three positions outside the visible range or its row is
     * not bound to a message holder.
     */
    private fun getChatViewHolderByPackIdVisible(packId: String?): BaseMessageViewHolder? {
        getPositionVisibleByPackId(packId, 3)?.let { position ->
            return findChatViewHolder(position)
        }
        return null
    }

    private fun findViewByPosition(position: Int): View? {
        return linearLayoutManager.findViewByPosition(position)
    }

    /**
     * Null for unbound positions and for headers, typing and load-more rows, whose holders are not
     * BaseMessageViewHolder.
     */
    private fun findChatViewHolder(position: Int): BaseMessageViewHolder? {
        val holder = findViewHolderByPosition(position)
        Timber.i("find chat viewHolder: $holder")

        return if (holder is BaseMessageViewHolder) holder else null
    }

    /**
     * Sets isScrolledToBottom first, so messages arriving during the scroll also follow the
     * bottom. The smooth path posts a BottomSmoothScroller aimed at the last row when there is
     * more than one row and a message among the last two; otherwise it jumps.
     */
    fun scrollToBottom(isSmooth: Boolean = false) {
        isScrolledToBottom = true
        if (isSmooth) {
            if (messageListAdapter.itemCount > 1 && getLastMessage() != null) {
                recyclerView?.post {
                    val smoothScroller: RecyclerView.SmoothScroller =
                        BottomSmoothScroller(context).apply {
                            targetPosition = messageListAdapter.itemCount - 1
                        }
                    linearLayoutManager.startSmoothScroll(smoothScroller)
                }
            } else {
                recyclerView?.scrollToPosition(messageListAdapter.itemCount - 1)
            }
        } else {
            val lastMessage = getLastMessage()
            if (lastMessage != null) {
                // A negative offset places the row's top that many pixels above the list's top
                // edge. This shows the lower part of tall image, video, location or large contact
                // rows instead of their start.
                if (lastMessage.messageType == Message.IMAGE || lastMessage.messageType == Message.SHARE_VIDEO || lastMessage.messageType == Message.LOCATION) {
                    linearLayoutManager.scrollToPositionWithOffset(
                        messageListAdapter.itemCount - 1,
                        -400
                    )
                } else if (lastMessage.messageType == Message.SHARE_CONTACT && lastMessage.shareContacts != null && lastMessage.shareContacts!!.size > 5) {
                    linearLayoutManager.scrollToPositionWithOffset(
                        messageListAdapter.itemCount - 1,
                        -800
                    )
                } else {
                    recyclerView?.scrollToPosition(messageListAdapter.itemCount - 1)
                }
            } else {
                recyclerView?.scrollToPosition(messageListAdapter.itemCount - 1)
            }
        }
    }

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    /**
     * Jumps to currentPositionClick, the row of the last audio or file click.
     */
    fun scrollToPositionLongCLick() {
        recyclerView?.scrollToPosition(currentPositionClick)
    }

    /**
     * Partial visibility counts. On an empty list both sides are -1, so this returns true.
     */
    fun isLastItemShowing(): Boolean {
        val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
        return lastVisibleItemPosition == messageListAdapter.itemCount - 1
    }

    /**
     * Regroups the row at position when the new message is less than 10 minutes away in either
     * direction. Receive holders recompute through adapter.defineTypePositionType. Other holders
     * switch 0 or 2 to 1 and anything else to 2. An unbound row is rebound instead.
     */
    private fun notifyChangePositionType(position: Int, messageToCheckTime: Message) {
        val chatViewHolder = findChatViewHolder(position)
        if (chatViewHolder != null) {
            val message = messageListAdapter.getMessageByPosition(position) ?: return
            if (abs(messageToCheckTime.time - message.time) < 600000L) {
                if (chatViewHolder is BaseReceiveViewHolder) {
                    message.positionType = messageListAdapter.defineTypePositionType(position)
                    chatViewHolder.updateStatusMessage()
                    chatViewHolder.changePositionType()
                } else {
                    if (message.positionType == 0 || message.positionType == 2) {
                        message.positionType = 1
                    } else {
                        message.positionType = 2
                    }
                }
                chatViewHolder.updateStatusMessage()
                chatViewHolder.changePositionType()
            }
        } else {
            if (needNotify(position))
                messageListAdapter.notifyItemChanged(position)
        }
    }

    private fun needNotify(position: Int): Boolean {
        val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
        if (position < firstVisibleItemPosition - 5 && position > lastVisibleItemPosition + 5) {
            return false
        }
        return true
    }

    /**
     * For each packet within five positions of the visible range, a bound send holder updates its
     * state from the conversation's newest seen time; any other holder is rebound. Packets outside
     * that range are skipped.
     */
    fun updateSendMessageStatus(listPackId: List<String>) {
        for (packId in listPackId) {
            val indexPack = getPositionVisibleByPackId(packId, 5)
            if (indexPack != null) {
                val holder = findChatViewHolder(indexPack)
                if (holder != null && holder is BaseSendViewHolder) {
                    messageListAdapter.currentConversation?.let {
                        holder.updateStatusMessage(it.timeSendMessageWasSeenNewest)
                    }
                } else {
                    messageListAdapter.notifyItemChanged(indexPack)
                }
            }
        }
    }

    /**
     * Inclusive of both ends, and partially visible rows count.
     */
    fun checkPositionVisible(position: Int): Boolean {
        return position >= linearLayoutManager.findFirstVisibleItemPosition() &&
                position <= linearLayoutManager.findLastVisibleItemPosition()
    }

    /**
     * Handles three cases. A clip with no filePath is downloaded, after stopping a different clip,
     * and fileDownloadCompleted starts playback later. The clip already selected toggles between
     * pause and play. A new clip marks the old one stopped and starts its own source. The
     * one-second ticker is then started.
     */
    private fun handleClickPlayAudio(position: Int) {
        val message = messageListAdapter.getMessageByPosition(position)
        if (message?.filePath == null) {
            // Only a different row is stopped, so tapping the same undownloaded clip again keeps
            // the current state.
            if (currentPositionClick != position) stopAudioAtCurrentPosition()
            currentPositionClick = position
            message?.let { chatViewModel.downloadMessage(it) }
        } else {
            MediaPlayerHandler.getInstance(context).addListener(this)
            if (currentPositionClick == position) {
                val messageCurrentClick = messageListAdapter.getMessageByPosition(
                    currentPositionClick
                )
                MediaPlayerHandler.getInstance(context).pauseOrPlay()
                messageCurrentClick?.let {
                    // The flag is flipped alongside pauseOrPlay. When paused, the ticker and
                    // listener are removed so elapsed time stops updating.
                    it.isPlaying = !it.isPlaying
                    if (it.isPlaying) {
                        startDispatchPositionMediaPlayer()
                        MediaPlayerHandler.getInstance(context).addListener(this)
                    } else {
                        handleTimerMessage?.removeMessages(WHAT_TIME_AUDIO)
                        MediaPlayerHandler.getInstance(context).removeListener(this)
                    }
                    updatePlayingState(currentPositionClick)
                }

            } else {
                // The old row is marked not playing and refreshed before currentPositionClick
                // moves, so its play icon resets.
                if (currentPositionClick > 0) {
                    val oldMessage = messageListAdapter.getMessageByPosition(
                        currentPositionClick
                    )
                    if (oldMessage != null) {
                        oldMessage.isPlaying = false
                    }
                    updatePlayingState(currentPositionClick)
                }
                currentPositionClick = position
                val messageClick = messageListAdapter.getMessageByPosition(
                    currentPositionClick
                )
                if (messageClick != null) {
                    messageClick.isPlaying = true
                    val urlPlay = messageClick.filePath
                    MediaPlayerHandler.getInstance(context).addListener(this)
                    MediaPlayerHandler.getInstance(context).playSource(urlPlay)
                    updatePlayingState(currentPositionClick)
                }
            }
            startDispatchPositionMediaPlayer()
        }
    }

    /**
     * Stops the audio item at currentPositionClick and clears its ticker and elapsed time, so the
     * index can be taken by another item.
     */
    private fun stopAudioAtCurrentPosition() {
        if (currentPositionClick < 0) return
        messageListAdapter.getMessageByPosition(currentPositionClick)?.let {
            if (it.isPlaying) {
                MediaPlayerHandler.getInstance(context).pauseOrPlay()
                MediaPlayerHandler.getInstance(context).release()
                it.isPlaying = false
            }
        }
        handleTimerMessage?.removeMessages(WHAT_TIME_AUDIO)
        MediaPlayerHandler.getInstance(context).removeListener(this)
        updatePlayingState(currentPositionClick, true)
    }

    /**
     * The no-argument Handler binds to the looper of the calling thread, which here is the main
     * thread. Each message reads the player position, updates the row when it is positive, and
     * reposts itself after 1000 ms. The loop runs until WHAT_TIME_AUDIO messages are removed.
     */
    private fun startDispatchPositionMediaPlayer() {
        if (handleTimerMessage == null) handleTimerMessage = object : Handler() {
            override fun handleMessage(msg: android.os.Message) {
                val position = MediaPlayerHandler.getInstance(context).getCurrentPosition()
                if (position > 0) {
                    updateTimeAudioMessage(position)
                }
                handleTimerMessage?.sendEmptyMessageDelayed(WHAT_TIME_AUDIO, 1000)
            }
        }
        handleTimerMessage?.sendEmptyMessage(WHAT_TIME_AUDIO)
    }

    /**
     * Only record holders, sent or received, are refreshed in place; unbound rows are rebound.
     * With resetData, the elapsed seconds stored in widthImage return to 0 before the progress
     * redraw.
     */
    private fun updatePlayingState(position: Int, resetData: Boolean = false) {
        val chatViewHolder = findChatViewHolder(position)
        if (chatViewHolder != null) {
            if (chatViewHolder is SendRecordAudioViewHolder) {
                chatViewHolder.updatePlayState()
                if (resetData) {
                    messageListAdapter.getMessageByPosition(position)?.widthImage = 0
                    chatViewHolder.updateProgress()
                }
            } else if (chatViewHolder is ReceiveRecordViewHolder) {
                chatViewHolder.updatePlayState()
                if (resetData) {
                    messageListAdapter.getMessageByPosition(position)?.widthImage = 0
                    chatViewHolder.updateProgress()
                }
            }
        } else {
            messageListAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Converts the player position in milliseconds to whole seconds, rounded up; for example, 2300
     * ms becomes ceil(2.3) = 3. The value is stored in widthImage before the bound record holder
     * redraws its progress.
     */
    private fun updateTimeAudioMessage(position: Int) {
        if (currentPositionClick < 0) return
        val message = messageListAdapter.getMessageByPosition(currentPositionClick)
        message?.widthImage = ceil(position / 1000.toFloat()).roundToInt()
        val chatViewHolder = findChatViewHolder(currentPositionClick)
        if (chatViewHolder != null) {
            if (chatViewHolder is SendRecordAudioViewHolder) {
                chatViewHolder.updateProgress()
            } else if (chatViewHolder is ReceiveRecordViewHolder) {
                chatViewHolder.updateProgress()
            }
        }
    }

    /**
     * Null until the first playback, then reused for every later clip.
     */
    private var handleTimerMessage: Handler? = null

    /**
     * The row is refreshed before currentPositionClick becomes -1, so the finished clip's row is
     * the one reset.
     */
    override fun onCompleted() {
        super.onCompleted()
        messageListAdapter.getMessageByPosition(currentPositionClick)?.isPlaying = false
        handleTimerMessage?.removeMessages(WHAT_TIME_AUDIO)
        updatePlayingState(currentPositionClick, true)
        MediaPlayerHandler.getInstance(context).removeListener(this)
        currentPositionClick = -1
    }

    /**
     * The error path applies the same reset as completion: the clip is marked stopped, elapsed
     * time returns to zero, the ticker and listener are removed, and the selection is cleared.
     */
    override fun onError() {
        super.onError()
        messageListAdapter.getMessageByPosition(currentPositionClick)?.isPlaying = false
        updatePlayingState(currentPositionClick, true)
        handleTimerMessage?.removeMessages(WHAT_TIME_AUDIO)
        MediaPlayerHandler.getInstance(context).removeListener(this)
        currentPositionClick = -1
    }

    override fun lastItemExpand(position: Int) {
        Logger.d("lastItemExpand: $position")
        smoothScroll(position, 0)
    }

    /**
     * Action 0 opens the collection preview and hides the keyboard; action 3 refetches
     * collections; any other action is ignored.
     */
    override fun stickerCollectionAction(collectionId: Long, action: Int) {
        when (action) {
            0 -> {
                val stickerCollection = StickerManager.getInstance().getStickerCollection(collectionId)
                chatFragment?.activity.openStickerPreviewScreen(stickerCollection)
                chatFragment?.hideKeyboard(true)
            }
            3 -> chatViewModel.fetchStickerCollection()
        }
    }

    override fun clickQuickReact(message: Message) {
        super.clickQuickReact(message)
        // A negative myReaction means no reaction yet, so reaction 1 is sent; otherwise the
        // existing reaction is sent again.
        chatViewModel.reactMessasge(message, if (message.myReaction < 0) 1 else message.myReaction)
    }

    override fun openReactionDetail(mess: Message) {
        ReactionDetailBottomSheet.newInstance().apply {
            message = mess
            chatFragment?.hideKeyboard(false)
            // The bottom sheet needs the fragment's fragmentManager; if that or the fragment is
            // null, the !! throws.
            show(chatFragment?.fragmentManager!!, "ReactionDetailBottomSheet")
        }
    }

    /**
     * Keeps at most one message with its info expanded. A different previously expanded message is
     * collapsed first, through its bound holder or by rebinding. The clicked message then toggles.
     * showTime is false when the row above is a time header, since the header already shows the
     * time.
     */
    override fun clickMessageText(
        message: Message,
        position: Int,
        baseMessageViewHolder: BaseMessageViewHolder
    ) {
        if (oldMessageShowInfo != null && oldMessageShowInfo!!.id != message.id) {
            oldMessageShowInfo!!.isShowInfo = false
            getPositionVisibleByPackId(oldMessageShowInfo!!.packetId, 5)?.let { oldPosition ->
                var isUpdated = false
                val holder = findChatViewHolder(oldPosition)
                if (holder != null) {
                    val showTime =
                        if (oldPosition > 0) messageListAdapter.items?.get(oldPosition - 1)?.type != MessageListAdapter.TIME_TOP_TYPE else true
                    holder.showInfoMessage(
                        showTime,
                        oldPosition != messageListAdapter.itemCount - 1,
                        true
                    )
                    isUpdated = true
                }
                if (!isUpdated) {
                    if (::messageListAdapter.isInitialized) {
                        messageListAdapter.notifyItemChanged(oldPosition)
                    }
                }
            }
            oldMessageShowInfo = null
        }
        message.isShowInfo = !message.isShowInfo
        if (message.isShowInfo) oldMessageShowInfo = message
        val showTime =
            if (position > 0) messageListAdapter.items?.get(position - 1)?.type != MessageListAdapter.TIME_TOP_TYPE else true
        baseMessageViewHolder.showInfoMessage(
            showTime,
            position != messageListAdapter.itemCount - 1,
            true
        )
        oldMessageShowInfo = message
    }

    override fun clickContent(
        message: Message,
        position: Int,
        baseMessageViewHolder: BaseViewHolder<DataMessageAdapter<Any>>
    ) {
       // Only surveys open a detail screen, and only when the conversation is joined.
       if (conversation.joined && message.messageType == Message.SURVEY)
           chatFragmentNavigator.openSurveyDetail(message)
    }

    /**
     * Before the first touch, every layout change pins the list to the bottom. After a touch, it
     * pins only when the last row is fully visible, so a user reading older messages is not pulled
     * down.
     */
    override fun onLayoutChange(oldBottom: Int) {
        if (userTouchRecyclerView) {
            val lastCompletelyVisibleItemPosition =
                linearLayoutManager.findLastCompletelyVisibleItemPosition()
            if (lastCompletelyVisibleItemPosition != messageListAdapter.itemCount - 1) return
        }
        Logger.d("scroll to bottom by layout change")
        recyclerView?.scrollToPosition(messageListAdapter.itemCount - 1)
    }

    override fun clickImageMessage(message: Message, position: Int, viewShared: View) {
        // Received media still downloading ignores taps. The same rule applies to videos below.
        if (message.direction == 1 && message.isLoading) return
        chatFragment?.clickImageMessage(message, position, viewShared)
    }

    override fun clickImagesMessage(message: Message, position: Int) {}

    override fun clickMoreImageMessage(message: Message) {}

    override fun clickLink() {}

    override fun clickMapMessage(message: Message) {
        chatFragmentNavigator.openViewMap(message)
    }

    override fun longClickMessage(currentLongClick: Int, message: Message, view: View) {
        this.currentLongClick = currentLongClick
        chatFragment?.longClickMessage(message, currentLongClick, view)
    }

    override fun clickContact(contact: PhoneNumber) {
        Timber.d("click contact from message")
    }

    override fun clickActionContact(message: Message, clickCode: Int) {
        if (message.fileName != null) {
            chatFragment?.clickActionContact(message, clickCode)
        }
    }

    override fun clickMessageFile(message: Message, position: Int) {
        // A received file with no path is downloaded through the delegate, and its position is
        // remembered. fileDownloadCompleted then opens it if it is a file, or plays it if it is
        // voice mail.
        if (message.direction == 1 && message.filePath == null) {
            stopAudioAtCurrentPosition()
            currentPositionClick = position
            chatAdapterDelegate?.requestDownloadMessageFile(message)
        } else {
            chatFragmentNavigator.openFile(message)
        }

    }

    override fun clickCallAgain(message: Message) {
        chatFragment?.startCall(conversation.conversationKey, message.isVideoCall())
    }

    override fun clickOpenVideo(message: Message, position: Int, view: View) {
        if (message.direction == 1 && message.isLoading) return
        chatFragmentNavigator.openImagePreview(message, position, view, true)
    }

    override fun gotoMessageWasReply(packIdReply: String) {
        packIdMessageFindReply = packIdReply
        isFindingMessageWasReply = true
        // The search starts from the last row and walks upward, paging older messages through
        // addMessages until it finds the message or reaches the last page.
        findMessageWasReply(messageListAdapter.itemCount - 1, packIdReply)
    }

    override fun requestDownload(message: Message) {
        Timber.d("request download ")
        chatViewModel.downloadMessage(message)
    }

    override fun clickRetry(message: Message, position: Int) {
        val direction = message.direction
        // Direction 0 is a sent message, which is resent; a failed received message is downloaded
        // again.
        if (direction == 0)
            chatViewModel.resendMessage(message)
        else {
            chatViewModel.downloadMessage(message)
        }
    }

    override fun hideKeyboard() {
        chatFragment?.hideKeyboard(false)
    }

    override fun clickDeeplink(deeplink: String?) {
        deeplink?.let {
            DeeplinkHelper.handleDeeplink(deeplink, chatFragment?.activity)
        }
    }

    /**
     * Refreshes the finished row if it is within five positions of the visible range. Progress is
     * forced to 100, and image and video holders show their media; an unbound row is rebound on
     * the next frame. If the download is the clip or file the user clicked, voice mail starts
     * playing and files open.
     */
    fun fileDownloadCompleted(packId: String?) {
        if (packId == null) return
        Timber.d("download completed handler $packId")
        getPositionVisibleByPackId(packId, 5)?.let { position ->
            var isUI = false
            val chatViewHolder = findChatViewHolder(position)
            if (chatViewHolder != null) {
                messageListAdapter.getMessageByPosition(position)!!.progress = 100
                chatViewHolder.bindProgress()
                if (chatViewHolder is ReceiveImageViewHolder || chatViewHolder is ReceiveImageReplyViewHolder) {
                    chatViewHolder.showImage()
                } else if (chatViewHolder is ReceiveVideoViewHolder || chatViewHolder is ReceiveVideoReplyViewHolder) {
                    chatViewHolder.showImage()
                }
                isUI = true
            }
            if (!isUI) {
                recyclerView?.post {
                    messageListAdapter.notifyItemChanged(position)
                }
            }
        }
        if (currentPositionClick > 0) {
            messageListAdapter.getMessageByPosition(
                currentPositionClick
            )?.let { messageCurrentClick ->
                if (messageCurrentClick.packetId == packId) {
                    if (messageCurrentClick.messageType == Message.VOICE_MAIL) {
                        messageCurrentClick.isPlaying = true
                        val urlPlay = messageCurrentClick.filePath
                        MediaPlayerHandler.getInstance(context).addListener(this)
                        MediaPlayerHandler.getInstance(context).playSource(urlPlay)
                        updatePlayingState(currentPositionClick)
                        startDispatchPositionMediaPlayer()
                    } else if (messageCurrentClick.messageType == Message.FILE) {
                        chatFragmentNavigator.openFile(messageCurrentClick)
                    }
                }
            }
        }
    }

    /**
     * Removes the row through the long-click position when it still holds this message; otherwise
     * it scans every row, and the last match wins. It then repairs the join: currentLongClick now
     * indexes the row below the removed one, and currentLongClick - 1 the row above.
     */
    fun deleteMessage(it: Message) {
        if (currentLongClick >= 0 && (messageListAdapter.items?.getOrNull(currentLongClick)?.data as? Message)?.id == it.id) {
            messageListAdapter.items?.removeAt(currentLongClick)
            messageListAdapter.notifyItemRemoved(currentLongClick)
            // A deletion above the selected clip shifts its position up by one. Deleting the
            // clip's own row stops playback and clears the selection.
            if (currentLongClick < currentPositionClick) currentPositionClick--
            else if (currentLongClick == currentPositionClick) {
                if (it.isPlaying) {
                    MediaPlayerHandler.getInstance(context).pauseOrPlay()
                    MediaPlayerHandler.getInstance(context).release()
                }
                currentPositionClick = -1
            }
        } else {
            currentLongClick = -1
            val idMessageDeleted = it.id
            if (messageListAdapter.items != null) {
                var indexDeleted = 0
                for (item in messageListAdapter.items!!) {
                    if (item?.data is Message) {
                        val messageInAdapter = item?.data as Message
                        if (idMessageDeleted == messageInAdapter.id) {
                            currentLongClick = indexDeleted
                        }
                    }
                    indexDeleted++
                }
            }
            if (currentLongClick >= 0) {
                messageListAdapter.items?.removeAt(currentLongClick)
                messageListAdapter.notifyItemRemoved(currentLongClick)
            }
        }

        if (getCountData() > 0) {
            val lastItem = messageListAdapter.getItemPosition(currentLongClick)
            val oldLastItem = messageListAdapter.getItemPosition(currentLongClick - 1)
            if (currentLongClick != getCountData() && (!isHasTyping() || currentLongClick != getCountData() - 1)) {
                // Two adjacent headers mean the deleted message was alone in its group, so the
                // upper, now empty header goes. Example: deleting m2 from H(10:00) m1 H(10:30) m2
                // H(11:00) leaves H(10:30) above H(11:00), and H(10:30) is removed.
                if (lastItem?.type == MessageListAdapter.TIME_TOP_TYPE && oldLastItem?.type == MessageListAdapter.TIME_TOP_TYPE) {
                    messageListAdapter.items!!.removeAt(currentLongClick - 1)
                    messageListAdapter.notifyItemRemoved(currentLongClick - 1)
                } else if (lastItem?.type == MessageListAdapter.MESSAGE_TYPE) {
                    val newLastMessage = lastItem.data as Message
                    newLastMessage.positionType =
                        messageListAdapter.defineTypePositionType(currentLongClick)
                    val lastViewHolder = findChatViewHolder(currentLongClick)
                    if (lastViewHolder != null) {
                        lastViewHolder.changePositionType()
                    }
                    // A header directly above the next message takes that message's time, since
                    // the header now starts a group that begins with it.
                    if (oldLastItem?.type == MessageListAdapter.TIME_TOP_TYPE) {
                        var time = (lastItem?.data as Message).time
                        oldLastItem.data = time
                        messageListAdapter.notifyItemChanged(currentLongClick - 1)
                    }
                    if (oldLastItem?.type == MessageListAdapter.MESSAGE_TYPE) {
                        val oldMessage = oldLastItem.data as Message
                        oldMessage.positionType =
                            messageListAdapter.defineTypePositionType(currentLongClick - 1)
                        val oldMessageViewHolder = findChatViewHolder(currentLongClick - 1)
                        if (oldMessageViewHolder != null) {
                            oldMessageViewHolder.changePositionType()
                        }
                    }
                } else if (oldLastItem?.type == MessageListAdapter.MESSAGE_TYPE) {
                    val oldMessage = oldLastItem.data as Message
                    oldMessage.positionType =
                        messageListAdapter.defineTypePositionType(currentLongClick - 1)
                    val oldMessageViewHolder = findChatViewHolder(currentLongClick - 1)
                    if (oldMessageViewHolder != null) {
                        oldMessageViewHolder.changePositionType()
                    }
                }
            } else {
                // The deleted row was the last message, or sat just above the typing row. The row
                // above becomes the end: a sent message takes the last-sent marker, and a trailing
                // header with nothing under it is removed.
                if (oldLastItem?.type == MessageListAdapter.MESSAGE_TYPE) {
                    val oldMessage = oldLastItem.data as Message
                    oldMessage.positionType =
                        messageListAdapter.defineTypePositionType(currentLongClick - 1)
                    if (oldMessage.direction == 0) {
                        conversation.lastSendMessage = oldMessage
                        oldMessage.isLastSendMessage = true
                    }
                    val oldMessageViewHolder = findChatViewHolder(currentLongClick - 1)
                    if (oldMessageViewHolder != null) {
                        oldMessageViewHolder.changePositionType()
                    }
                } else if (oldLastItem?.type == MessageListAdapter.TIME_TOP_TYPE) {
                    messageListAdapter.items!!.removeAt(currentLongClick - 1)
                    messageListAdapter.notifyItemRemoved(currentLongClick - 1)
                }
            }
        }
        currentLongClick = -1
        recyclerView?.invalidateItemDecorations()
    }


    /**
     * Counts every row, including headers, the load-more row and the typing row.
     */
    private fun getCountData(): Int {
        return messageListAdapter.itemCount
    }


    /**
     * Records whether this controller added a typing row. showTyping itself decides from the
     * actual last row through isHasTyping.
     */
    var isHasTypingViewHolder = false

    /**
     * A non-empty list adds a typing row if none exists; an empty list removes it. When the bottom
     * is visible, the row is inserted with a notify, the previous last row is regrouped and the
     * list scrolls.
     */
    fun showTyping(mutableList: List<PhoneNumber>) {
        val haveLeader = mutableList.size > 0
        if (haveLeader && !isHasTyping()) {

            if (messageListAdapter.items == null) {
                messageListAdapter.items = ArrayList()
            }
            isHasTypingViewHolder = true
            if (isLastItemShowing()) {
                messageListAdapter.items!!.add(DataMessageAdapter(MessageListAdapter.TYPING_TYPE, null))
                messageListAdapter.notifyItemInserted(messageListAdapter.itemCount - 1)
                val lastMessage = getLastMessage()
                if (lastMessage != null) {
                    if (lastMessage.direction == 1) {
                        val chatViewHolder =
                            findChatViewHolder(messageListAdapter.itemCount - 2)
                        if (chatViewHolder != null && chatViewHolder is BaseReceiveViewHolder) {
                            // A received last message is regrouped with the typing row: 0 becomes
                            // 1 and anything else becomes 2, and the typing row takes 3. After a
                            // sent message, the typing row takes 0 instead.
                            if (lastMessage.positionType == 0)
                                lastMessage.positionType = 1
                            else
                                lastMessage.positionType = 2
                            chatViewHolder.changePositionType()
                            chatViewHolder.updateStatusMessage()
                            Typing.positionType = 3

                        }
                    } else {
                        Typing.positionType = 0
                    }
                }
                scrollToBottom()
                recyclerView?.invalidateItemDecorations()

            } else {
                messageListAdapter.items!!.add(DataMessageAdapter(MessageListAdapter.TYPING_TYPE, null))
            }

        } else if (!haveLeader && isHasTyping()) {

            findViewHolderByPosition(messageListAdapter.itemCount - 1)?.let {
                if (it is TypingViewHolder)
                    it.stopTyping()
            }
            messageListAdapter.remove(messageListAdapter.itemCount - 1)
            isHasTypingViewHolder = false
            val lastMessage = getLastMessage()
            if (lastMessage != null && lastMessage.direction == 1) {
                val chatViewHolder =
                    findChatViewHolder(messageListAdapter.itemCount - 1)
                if (chatViewHolder != null && chatViewHolder is BaseReceiveViewHolder) {
                    // This reverses the regrouping done when the typing row was added: 1 becomes 0
                    // and anything else becomes 3.
                    if (lastMessage.positionType == 1)
                        lastMessage.positionType = 0
                    else lastMessage.positionType = 3
                    chatViewHolder.changePositionType()
                    chatViewHolder.updateStatusMessage()
                }
            }
            recyclerView?.invalidateItemDecorations()
        }
    }

    /**
     * Any contact change rebinds every row.
     */
    fun phoneNumberChange(it: PhoneNumber) {
        messageListAdapter.notifyDataSetChanged()
    }

    private var indexShowReply = -1
    /**
     * Fully visible targets pulse at once. Targets more than 20 rows above the last visible row
     * are jumped to and pulse 100 ms later, once laid out. Nearer targets are smooth-scrolled to,
     * and the idle scroll callback plays the pulse. Example: last visible 120 and target 90 is a
     * jump; target 110 is a smooth scroll.
     */
    internal fun showMessageWasReply(index: Int) {
        Timber.d("index reply $index")
        val linearLayoutManager = this.linearLayoutManager
        val firstVisibleItemPosition =
            linearLayoutManager.findLastVisibleItemPosition()
        if (index in linearLayoutManager.findFirstCompletelyVisibleItemPosition()..linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
            findChatViewHolder(index)?.let {
                it.getViewContentMain()?.let { view ->
                    AnimationUtil.animationScale(view, 1.1f, 400)
                }
            }
        } else {
            if (firstVisibleItemPosition - index > 20) {
                linearLayoutManager.scrollToPosition(index)
                recyclerView?.postDelayed({
                    findChatViewHolder(index)?.let {
                        it.getViewContentMain()?.let { view ->
                            AnimationUtil.animationScale(view, 1.1f, 400)
                        }
                    }
                }, 100)
            } else {
                indexShowReply = index
                recyclerView?.smoothScrollToPosition(indexShowReply)
            }
        }
    }

    /**
     * Within five rows of the last visible position the list animates; farther away it jumps.
     */
    fun gotoNewMessage() {
        if (newMessageIndex != -1) {
            if (abs(newMessageIndex - getLastPositionVisible()) < 5)
                recyclerView?.smoothScrollToPosition(newMessageIndex)
            else {
                linearLayoutManager.scrollToPosition(newMessageIndex)
            }
        }

    }

    /**
     * Rows within five positions of the visible range show the resend icon in place; unbound rows
     * are rebound.
     */
    fun notifyErrorIO(packIds: List<String>) {
        for (packId in packIds) {
            getPositionVisibleByPackId(packId, 5)?.let { position ->
                var isUI = false
                val chatViewHolder = findChatViewHolder(position)
                if (chatViewHolder != null) {
                    chatViewHolder.bindResendIcon()
                    isUI = true
                }
                if (!isUI) {
                    messageListAdapter.notifyItemChanged(position)
                }
            }
        }
    }


    /* true when the position holds the newest message item */
    private fun isLastMessageByPosition(position: Int): Boolean {
        for (i in getCountData() - 1 downTo 0) {
            val currItem = messageListAdapter.items?.get(i)
            if (currItem?.type == MessageListAdapter.MESSAGE_TYPE) {
                return position == i
            }
        }
        return false
    }

    /**
     * Scans a copy of the items from indexFinding down to 0 off the main thread. A match is shown
     * on the main thread.
     */
    private fun findMessageWasReply(indexFinding: Int, packIdReply: String) {
        // The items are copied on the calling thread before being handed to the executor, so the
        // scan never reads the live list while the adapter changes it.
        val itemsSnapshot = messageListAdapter.items?.toList()
        val messageCallback = Runnable {
            for (i in indexFinding downTo 0) {
                val itemTmp = itemsSnapshot?.getOrNull(i)
                if (itemTmp?.type == MessageListAdapter.MESSAGE_TYPE) {
                    val message = itemTmp.data as Message
                    if (message.packetId == packIdReply) {
                        coroutineScopeAdapter.launch(Dispatchers.Main) {
                            // Rows may have shifted during the scan, for example when a page is
                            // prepended. The match is rechecked on the live list, and if it moved,
                            // a fresh scan starts from the last row.
                            if (messageListAdapter.getMessageByPosition(i)?.packetId != packIdReply) {
                                findMessageWasReply(messageListAdapter.itemCount - 1, packIdReply)
                                return@launch
                            }
                            isFindingMessageWasReply = false
                            ShowMessageWasReplyTask(this@ChatAdapterViewController, i).execute()
                        }
                        return@Runnable
                    }
                }
            }
            // Not found in the loaded items: stop on the last page, otherwise load older messages
            coroutineScopeAdapter.launch(Dispatchers.Main) {
                if (isLastPage) {
                    isFindingMessageWasReply = false
                    Timber.d("can not find message was reply")
                } else {
                    // Requesting an older page makes addMessages call this method again over the
                    // new rows, so the loop ends at a match or on the last page.
                    chatViewModel.loadMore()
                }
            }
        }
        executorAdapter.execute(messageCallback)
    }

    /**
     * Only a bound row is regrouped and redrawn; rows without a bound holder are left unchanged
     * here.
     */
    private fun changePositionType(position: Int) {
        val holder = findChatViewHolder(position)
        if (holder != null) {
            val message = messageListAdapter.getMessageByPosition(position) ?: return
            message.positionType = messageListAdapter.defineTypePositionType(position)
            holder.updateStatusMessage()
            holder.changePositionType()
        }
    }

    /**
     * Posted so the scroll runs after pending layout, moving dy pixels with linear speed over
     * timeSmooth milliseconds.
     */
    fun smoothScroll(dy: Int, timeSmooth: Int = 400) {
        recyclerView?.post {
            recyclerView?.smoothScrollBy(0, dy, LinearInterpolator(), timeSmooth)
        }
    }
    /**
     * Calls routed through the fragment use ?., so after this they do nothing.
     */
    fun destroy() {
        chatFragment = null
    }

    fun notifyChangeItem(message: Message) {
        getPositionVisibleByPackId(message.packetId, 10)?.let { position ->
            messageListAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Only smart-text types 3 and 4 open the web view; other types are ignored.
     */
    override fun onSmartTextClick(text: String?, type: Int) {
        if (type == 3 || type == 4) text?.let { chatFragment?.openWebView(it) }
    }

    fun messageChangeType(message: Message) {
        // The default widening of 0 means only rows currently visible are rebound.
        getPositionVisibleByPackId(message.packetId)?.let {
            notifyMessageChangeType(it)
        }
    }

    fun notifyMessageChangeType(position: Int) {
        if (::messageListAdapter.isInitialized) {
            messageListAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Calls function for each position in the visible range widened by five on each side and
     * clamped. The holder is null for positions not bound.
     */
    private fun getViewHolderOnScreen(function: (position: Int, holder: RecyclerView.ViewHolder?) -> Unit) {
        var firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
        var lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition()
        firstVisiblePosition -= 5
        if (firstVisiblePosition < 0) {
            firstVisiblePosition = 0
        }
        lastVisiblePosition += 5
        if (lastVisiblePosition >= messageListAdapter.itemCount) {
            lastVisiblePosition = messageListAdapter.itemCount - 1
        }
        if (firstVisiblePosition <= lastVisiblePosition) {
            for (position in firstVisiblePosition..lastVisiblePosition) {
                val viewHolder =
                    recyclerView?.findViewHolderForAdapterPosition(position)

                function(position, viewHolder)
            }
        }
    }

    fun listCollectionStickerDownloadSuccess() {
        getViewHolderOnScreen { position, holder ->
            if ((holder == null || holder is SendStickerViewHolder || holder is ReceiveStickerViewHolder) && ::messageListAdapter.isInitialized)
                messageListAdapter.notifyItemChanged(position)
        }
    }

    fun stickerCollectionDownloadChange(stickerCollection: StickerCollection) {
        getViewHolderOnScreen { position, holder ->
            if ((holder == null || holder is SendStickerViewHolder || holder is ReceiveStickerViewHolder) && ::messageListAdapter.isInitialized)
                messageListAdapter.notifyItemChanged(position)
        }
    }

    fun changeEventMessage(list: List<EventChangeMessage>?) {
        if (list.isNullOrEmpty()) {
            return
        }
        for (item in list) {
            val viewHolder = getChatViewHolderByPackIdVisible(item.message.packetId)
            if (viewHolder != null) {
                // Bound holders redraw reactions only for events of type 0. Rows without a bound
                // holder are rebound whatever the event type, if they are within three positions
                // of the visible range.
                if (item.type == 0) {
                    viewHolder.drawReactView(messageListAdapter.lastReceiveMessage)
                }
            } else {
                getPositionVisibleByPackId(item.message.packetId, 3)?.let { position ->
                    if (::messageListAdapter.isInitialized) {
                        messageListAdapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Searches ten positions beyond the visible range. Bound holders refresh their timed state
     * only while the adapter has a current conversation; unbound rows are rebound.
     */
    fun updateTimerMessage(listPackId: List<String>) {
        for (packid in listPackId) {
            getPositionVisibleByPackId(packid, 10)?.let { position ->
                val holder = findChatViewHolder(position)
                if (holder != null) {
                    messageListAdapter.currentConversation?.let {
                        holder.updateTimedMessage()
                    }
                } else {
                    messageListAdapter.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * A one-way switch that changes how onLayoutChange follows the bottom.
     */
    fun recyclerViewTouch() {
        userTouchRecyclerView = true
    }

    companion object {
        /**
         * The Handler message code that the audio ticker posts, reposts and removes; senders and
         * removers must use the same value.
         */
        const val WHAT_TIME_AUDIO = 1995
    }
}
