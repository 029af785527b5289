/*
 * Central singleton that moves chat messages between the XMPP connection, the conversations
 * ConversationHandler keeps in memory, and the message database reached through mochaSDKDB.
 * Incoming event packets drive delivered, seen and reaction updates. Receipts clear entries from
 * the resend wait list, and the process and handle methods turn incoming message packets into
 * Message objects, send a delivery packet back, add the message to a conversation and save it.
 * Outgoing messages and seen packets go on ResendMessageHandler's wait list under their packet id
 * before they are sent, so processReceivePacket can match the receipt and mark them confirmed.
 * Views learn of changes through RxJava subjects, the registered MessageHandlerListener list and
 * one notification callback. Background work runs on a supervisor coroutine scope that release
 * cancels; call history, saved notes, search and backup helpers sit in the same class.
 */
package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.bigzun.crawlerurl.CrawlerUrlUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.download.DownloadHandler
import com.jalrolix.core.listener.CallHistoryListener
import com.jalrolix.core.listener.MessageHandlerListener
import com.jalrolix.core.listener.MessageNotificationListener
import com.jalrolix.core.model.CallHistory
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.core.xmpp.XMPPState
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.EventPacket
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.NoteMessage
import com.jalrolix.database.entity.ReactionMessage
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.backup_restore.BackupMessageModel
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.event.UpdateE2eStateEvent
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.Utils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.EventReceivedMessage
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber
import kotlin.collections.ArrayList

/**
 * Class xử lý các sự kiện liên quan đến message: tạo gói tin sent, seen, tạo message...
 */
class MessageHandlerImp private constructor(internal val context: Context) : MessageHandler {

    // create scope
    private val handlerException = CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    /**
     * Supplies the dispatcher passed to several launches below; for those jobs it replaces the IO
     * dispatcher the scope would otherwise use.
     */
    private val appExecutors by lazy { AppExecutors() }
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings or the scope.
     * Uncaught failures reach handlerException, which only logs them. release cancels the children
     * but not this job, so launches made after release still run.
     */
    private val superJob = SupervisorJob()
    private val messageHandlerScope = CoroutineScope(superJob + Dispatchers.IO + handlerException)

    /**
     * Each collaborator is fetched lazily from its own getInstance on first use, so building this
     * singleton does not force the others to be created up front.
     */
    internal val conversationHandler by lazy { ConversationHandler.getInstance(context) }

    internal val gson: Gson by lazy { Gson() }

    internal val mochaSDKDB by lazy { com.jalrolix.database.MochaSDKDB.getInstance(context) }

    private val xmppManager: XMPPManager by lazy { com.jalrolix.core.xmpp.XMPPManager.getInstance(context) }

    private val urlConfigHelper by lazy { com.jalrolix.core.utils.UrlConfigHelper.getInstance(context) }

    private val configHandler by lazy { com.jalrolix.core.handler.ConfigHandler.getInstance(context) }

    private val genPacketIDHelper: GenPacketIDHelper by lazy { GenPacketIDHelper() }

    internal val reengAccountHandler by lazy { ReengAccountHandler.getInstance(context) }

    private val contactHandler by lazy { com.jalrolix.core.handler.contact.ContactHandler.getInstance(context) }

    /**
     * Listener loops below can run on background coroutines while views add or remove listeners. A
     * CopyOnWriteArrayList gives each loop a snapshot, so a change during a loop cannot throw
     * ConcurrentModificationException.
     */
    private val handlerListenerList: MutableList<MessageHandlerListener> by lazy { CopyOnWriteArrayList<MessageHandlerListener>() }

    /** event show tick seen from handler to view image*/
    private val eventSentSeenPublishSubject: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    /** event notify message is sending tick*/
    internal val eventSendMessageShowingConversation: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    /** event notify new message to update view holder last message if conversation not opened*/
    private val eventSendMessageNewest: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    /** event notify receive new message */
    private val messageReceivePublishSubject: PublishSubject<Message> by lazy { PublishSubject.create<Message>() }

    /** event notify when a message exceed resend */
    private val messageExceedResendPublish: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    /**
     * Set through setShowMessageNotificationCallBack; while it is null, showMessageNotification
     * and the reaction notification paths do nothing.
     */
    private var messageNotificationListener: MessageNotificationListener? = null

    /**
     * Notified by notifyNewCallHistory whenever a call message changes the cached history.
     */
    val callHistoryListeners: ArrayList<CallHistoryListener> by lazy { ArrayList<CallHistoryListener>() }

    private val subscriberManager by lazy { SubscriberManager.getInstance(context) }

    /**
     * Call history cache keyed by friend number. Each value is the entry for one friend, and that
     * friend's other calls are kept in its child list. It stays null until getCallHistory first
     * loads it, and notifyNewCallHistory only touches it once it exists.
     */
    private var mapCallMessage: HashMap<String, CallHistory>? = null

    /**
     * Builds outgoing packets and maps incoming ones. It shares this class's XMPP manager, config,
     * packet id generator and Gson, so ids and operator fields match the packets built here.
     */
    private val messageMapping by lazy { MessageMapping(xmppManager , configHandler , genPacketIDHelper,gson , reengAccountHandler , context)
    }

    /**
     * Holds the wait list of unconfirmed Message and EventPacket objects keyed by packet id and
     * resends them while XMPP is connected. It receives this handler, so it can call back into it.
     */
    private val resendMessageHandler by lazy { ResendMessageHandler(mochaSDKDB, xmppManager, context, this) }

    /**
     * These subscriptions are made once, in the singleton's constructor, and are never disposed.
     * The empty error consumers stop an error from being rethrown as an unhandled RxJava error,
     * but any error still ends that subscription.
     */
    init {

        // Event packets (delivered, seen and reaction events) from other clients go to
        // processDeliveryEventPacket.
        xmppManager.reengEventPacketObservable.subscribe(
            { reengEventPacket ->
                processDeliveryEventPacket(reengEventPacket) // process event packet
            }, {}
        )

        // Receipts from the server for packets this client sent go to processReceivePacket, which
        // confirms them against the wait list.
        xmppManager.xmppBridgeListenerToRx.eventReceiveFollowable.subscribe(
            { eventReceivedMessage ->
                processReceivePacket(eventReceivedMessage)
            }, {}
        )
        // Called after the packet subscriptions, so resending can only begin once receipts are
        // already being listened for.
        listenXMPP()

    }


    /**
     * Drives the resend handler from the connection state. A connected state starts resending and
     * a disconnected state stops it.
     */
    private fun listenXMPP() {
        // The current state is checked first, so a connection that was already up when the
        // singleton was built still starts resending.
        if (xmppManager.isConnected()) {
            resendMessageHandler.xmppConnected()
        }
        xmppManager.xmppStateMutableObservable.subscribe { xmppState ->
            //process xmpp connect
            if (xmppState.state == XMPPState.State.CONNECTED) {
                resendMessageHandler.xmppConnected()
                // After each reconnect, the phone number of the open one-to-one conversation is
                // subscribed again through subscribePhoneNumber.
                conversationHandler.getShowingconversation()
                    ?.let { conversation -> subscribePhoneNumber(conversation) }
            }
            //process xmpp disconnect
            else {
                // Every state other than CONNECTED is handled as a disconnect, including any
                // states that come before the connection is made.
                resendMessageHandler.xmppDisconnect()
            }
        }
    }

    /**
     * Returns null when no conversation is showing; loadMessage relies on a showing conversation
     * being present.
     */
    override fun getCurrentPage(): Int? {
        val conversation = conversationHandler.getShowingconversation()
        return conversation?.currentPage
    }

    override fun setShowMessageNotificationCallBack(callback: MessageNotificationListener?) {
        this.messageNotificationListener = callback
    }


    /**
     * load list message
     */
    override suspend fun loadMessage(page: Int, conversation: Conversation?): List<Message> {
        // The !! makes a showing conversation a precondition; without one, this line throws before
        // any loading is done.
        val currentPage: Int = getCurrentPage()!!
        // get from mem
        if (page <= currentPage) {

            // Seen packets go out for the messages of the conversation passed in, but the list
            // returned is the showing conversation's.
            if (conversation != null && conversation.messages.size > 0) sendSeenListMessage(
                conversation.messages, conversation
            )  // send seen for listMessage

            val showingconversation: Conversation = conversationHandler.getShowingconversation()!!
            return showingconversation.messages
        }

        // get from db
        var idConversation: Long? = null
        if (conversation != null) {
            idConversation = conversation.id
        } else {
            idConversation = conversationHandler.getShowingconversation()?.id
        }

        // Pages are 20 rows each, offset page * 20. For example, page 2 reads rows 40 to 59 of the
        // conversation. A null or negative id gives an empty list.
        if (idConversation != null && idConversation >= 0) {
            //get message in db to show messages
            val data = mochaSDKDB.messageDao().getMessageInConversation(
                idConversation, 20, page * 20
            ).toMutableList()

            // The rows are reversed in place before they are cached and returned, so callers see
            // the DAO's order flipped.
            data.reverse()

            // Records the fetched page with ConversationHandler, tagged with its page number.
            conversationHandler.addMessagesRecentQuery(page, data)

            if (data.size > 0 && conversation != null) sendSeenListMessage(
                data, conversation
            )
            return data
        } else {
            return ArrayList()
        }
    }

    /**
     * load more message when scroll loadmore
     */
    override suspend fun loadMoreMessage(conversation: Conversation): List<Message> {
        //get from db
        val data = mochaSDKDB.messageDao().getMessageInConversation(
            conversation.id, 20, conversation.messages.size
        ).toMutableList()
        data.reverse()

        // The fixed page value 100 tags rows fetched by load more, so they are kept apart from
        // numbered pages.
        conversationHandler.addMessagesRecentQuery(100, data) // add ds messages gần đây của 1 loadmore

        return data
    }

    /**
     * send seen message
     */
    override fun sendSeenListMessage(listMessage: List<Message>, conversation: Conversation) {
        if (listMessage.isNotEmpty()) {
            messageHandlerScope.launch(appExecutors.dispatcher) {
                val total = sendListSentMessageEvent(listMessage, conversation)
                conversationHandler.updateUnreadMessage(total, conversation)
            }
        }
    }

    /**
     * send seen message
     * @param listMessage copied for the seen events, then cleared
     */
    fun sendSeenAndResetListMessage(
        listMessage: MutableList<Message>, conversation: Conversation
    ) {
        if (listMessage.isNotEmpty()) {
            // The list is copied before it is cleared, because the coroutine runs later and would
            // otherwise read the emptied list and send no seen packets.
            val listMessageSafe = CopyOnWriteArrayList(listMessage)
            messageHandlerScope.launch(appExecutors.dispatcher) {
                val total = sendListSentMessageEvent(listMessageSafe, conversation)
                conversationHandler.updateUnreadMessage(total, conversation)
            }
            listMessage.clear()
        }
    }


    /**
     * open 1 conversation
     */
    override fun getListMessageWhenOpen(): MutableList<Message> {
        val showingconversation: Conversation = conversationHandler.getShowingconversation()!!
        return showingconversation.messages
    }

    /**
     * add object sent message to quene confilm sent
     */
    override fun addMessageConfirmSend(message: Message) {
        // The message is stored under its packet id, so the server receipt handled by
        // processReceivePacket can find it and stop resending it.
        resendMessageHandler.addObjectToWaitList(message.packetId, message)
    }

    /**
     * thêm vào ds chờ xác nhận đã gửi thành công
     */
    override fun addPacketConfirmSent(packet: ReengEventPacket) {
        val packetId = packet.packetID
        // Wrapped in EventPacket so the wait list entry can be told apart from a Message.
        // findEventPacketInListWait and findMessageNeedUpdateConfirm split receipts by this type.
        resendMessageHandler.addObjectToWaitList(packetId, EventPacket(packet))
    }


    /**
     * Handles a server receipt for a packet this client sent. A message still below status 1 is
     * marked sent. A confirmed seen packet marks the messages it listed as read.
     */
    override fun processReceivePacket(eventReceivedMessage: EventReceivedMessage) {

        val fromNumber = eventReceivedMessage.from.split("@")[0]

        //lưu lại thời gian nhận đc gói tin thành công
        xmppManager.lastTimeOfReceivePacket = TimerHelper.currentTime

        //cập nhật trạng thái tin nhắn đã gửi thành công
        val packetId = CoreUtils.getPacketId(eventReceivedMessage)

        // Both lookups use the same packet id. Because the wait list holds one object per id, at
        // most one of message and eventPacket comes back from memory.
        var message = findMessageNeedUpdateConfirm(fromNumber, packetId)
        var eventPacket = findEventPacketInListWait(packetId)

        // Entries missing from the wait list are looked up in the database, where the message
        // table is checked first and the event packet table only when no message matches.
        if (message == null && eventPacket == null) {
            Timber.d("find message and event packet in db")

            message = mochaSDKDB.messageDao().getMessageByPacketId(packetId!!)
            if (message == null) {
                eventPacket = mochaSDKDB.reengEventPacketDao().getEventPacketBy(packetId!!)
            }
        }

        // tin nhan chua đc gui
        if (message != null && message.status < 1) {
            com.jalrolix.log.Logger.d("MessageHandlerImp", "update status send message: 1 + " + message.hashCode())

            message.status = 1
            message.timeEvent = TimerHelper.currentTime
            // Resetting resendCount and removing the wait list entry stop any further resends of
            // this packet.
            message.resendCount = 0
            resendMessageHandler.removeObject(packetId!!)
            val showingconversation = conversationHandler.getShowingconversation()

            // A message reloaded from the database for resending is a separate object from the one
            // in the in-memory conversation, so the in-memory copy is found by id (searching from
            // the end of the list) and given the same fields.
            if (message.resendLoadFromDB) {  // resend load from db, update message in list conversations mem if message exists

                val conversation = conversationHandler.findConversationInMem(message.conversationId)
                if (conversation != null) {
                    val size = conversation.messages.size
                    for (i in size - 1 downTo 0) {
                        if (message.id == conversation.messages[i].id) {
                            val messageInCons = conversation.messages[i]
                            messageInCons.status = 1
                            messageInCons.timeEvent = TimerHelper.currentTime
                            messageInCons.resendCount = 0
                            break
                        }
                    }
                }
                // bắn tín hiệu đã gửi thành công lên view
            } else if (showingconversation != null && message.conversationId == showingconversation.id) {
                // Emits the packet id so the open chat screen can redraw the sent tick of that
                // message.
                eventSendMessageShowingConversation.onNext(message.packetId)
            }

            val messageDao = mochaSDKDB.messageDao()
            // The database row is updated in both cases above, so the sent status persists even
            // when no conversation is in memory.
            messageDao.update(message)
        }
        // sent seen message
        else if (eventPacket != null) {

            Timber.d("update receive message readState : sent seen")
            val conversationKey = if (message != null) message.conversationKey ?: "" else ""

            val existThreadMessageIfOpen = conversationHandler.isShowingChatScreenConversation(conversationKey)

            // remove on hash map
            resendMessageHandler.removeObject(packetId!!)
            // The confirmed seen packet carries the packet ids it reported as read, and each of
            // those messages gets readState 2.
            updateSentSeenByListPackId(
                existThreadMessageIfOpen,
                eventPacket.listPacketIdMessage
            )
        }
    }

    /**
     * update and update view sent seen with all messages have packId in listPackId in conversation
     */
    private fun updateSentSeenByListPackId(
        existThreadMessageIfOpen: Boolean, listPackId: List<String>?
    ) {
        if (listPackId != null) {
            var isNotCountMessage = false
            if (conversationHandler.getShowingconversation() != null) {
                val conversation = conversationHandler.getShowingconversation()!!
                val size = conversation.messages.size
                val showingconversation = conversationHandler.getShowingconversation()!!
                val messages = showingconversation.messages
                for (i in listPackId.indices.reversed()) {
                    for (j in messages.indices.reversed()) {
                        if (messages[j].packetId == listPackId[i]) {
                            // A single match in the showing conversation is enough to skip the
                            // scan of all conversations below. For example, with ids [a, b] and
                            // only b in the showing conversation, a is updated only in the
                            // database.
                            isNotCountMessage = true
                            messages[j].readState = 2

                            //update view from handler to holder
                            if (existThreadMessageIfOpen) eventSentSeenPublishSubject.onNext(
                                messages[j].packetId
                            )
                        }
                    }
                }
            }

            // When the showing conversation had no match, every conversation held by
            // ConversationHandler is searched, each message against each listed id.
            if (!isNotCountMessage) {
                val conversations = conversationHandler.listConversation
                for (conversation in conversations) {
                    val messages = conversation.messages
                    var j = listPackId.size - 1
                    while (j > -1) {
                        var i = messages.size - 1
                        while (i > -1) {
                            if (messages[i].packetId == listPackId[j]) {
                                messages[i].readState = 2
                            }
                            i--
                        }
                        j--
                    }
                }
            }
            //update in db
            mochaSDKDB.messageDao().updateReadStateByPackIds(
                2, listPackId
            )
        }
    }

    /**
     * Returns the wait list entry only when it is an EventPacket. A null id, a missing entry or a
     * Message entry all give null.
     */
    private fun findEventPacketInListWait(packetId: String?): EventPacket? {
        if (packetId == null) {
            return null
        }
        val packet = resendMessageHandler.getObjectByPacketId(packetId)
        if (packet != null && packet is EventPacket) {
            return packet
        }
        return null
    }

    /**
     * Returns the wait list entry only when it is a Message. fromNumber plays no part in the
     * lookup.
     */
    private fun findMessageNeedUpdateConfirm(fromNumber: String, packetId: String?): Message? {
        if (packetId == null) {
            return null
        }
        val obj = resendMessageHandler.getObjectByPacketId(packetId)
        if (obj != null && obj is Message) {
            return obj
        }
        return null
    }

    /**
     * send typing event when focusting in conversation
     */
    override fun sendTypingEvent() {
        messageHandlerScope.launch(appExecutors.dispatcher){
            val conversation = conversationHandler.getShowingconversation()
            if (conversation != null) {
                val packet = ReengEventPacket()
                packet.setSubType(ReengMessagePacket.SubType.typing)
                packet.setEventType(ReengEventPacket.EventType.error)
                // Recipient, chat type and operator are set only for one-to-one conversations
                // (type 0); for any other type these fields stay unset.
                if (conversation.type == 0) {
                    packet.setType(ReengMessagePacket.Type.chat)
                    packet.setTo(conversation.conversationKey + XMPPManager.xmppResource)
                    packet.fromOpr = configHandler.operator
                }
                // The packet id is generated from the packet's type and subtype strings.
                packet.packetID = genPacketIDHelper.genPacketId(
                    packet.type.toString(), packet.subType.toString()
                )
                xmppManager.sendPacketNoWaitResponse(packet)
            }
        }
    }

    /**
     *  send message and show in normal view
     */
    override fun sendMessage(message: Message, conversation: Conversation) {
        // Both steps run in one coroutine, so the packet goes out only after
        // AddSendMessageAction.run has returned.
        messageHandlerScope.launch(appExecutors.dispatcher){
            AddSendMessageAction(message, conversation, this@MessageHandlerImp).run()
            sendMessagePacket(message, conversation)
        }
    }

    /**
     * add message, inserting DB(insert), notify new message to viewHolder, xmpp send
     */
    override fun addSendMessage(message: Message, conversation: Conversation) {
        messageHandlerScope.launch(appExecutors.dispatcher){
            AddSendMessageAction(message, conversation, this@MessageHandlerImp).run()
        }
    }

    /**
     * add send message without insert into db
     */
    fun addSendMessageWithoutInsertDB(message: Message, conversation: Conversation) {
        addMessageConfirmSend(message)
        conversationHandler.addMessageToConversation(message, conversation)
        conversationHandler.notifyAddSendMessage(conversation.conversationKey)
        message.conversationId = conversation.id
    }

    fun insertMessageToDB(message: Message) {
        // The DAO returns the new row id, and it is stored on the message so later updates address
        // the same row.
        message.id = mochaSDKDB.messageDao().insert(message)
    }

    override fun sendMessagePacket(message: Message) {
        // The conversation is looked up by the message's conversation id. If none is found,
        // nothing is registered or sent.
        val conversation = conversationHandler.getConversationById(message.conversationId)
        if (conversation != null) {
            addMessageConfirmSend(message)
            val packet = buildSendPacketMessage(message, conversation)
            addMessageConfirmSend(message)
            xmppManager.sendPacketNoWaitResponse(packet)
        }
    }

    /**
     * Same as the overload above, for a caller that already has the conversation.
     */
    fun sendMessagePacket(message: Message, conversation: Conversation) {
        addMessageConfirmSend(message)
        val packet = buildSendPacketMessage(message, conversation)
        addMessageConfirmSend(message)
        this@MessageHandlerImp.xmppManager.sendPacketNoWaitResponse(packet)
    }

    /**
     * Handles event packets from other clients: reaction events, delivered reports (seenState -1)
     * and seen reports, each listing packet ids of messages this client sent.
     */
    private fun processDeliveryEventPacket(packet: ReengEventPacket) {
        // A packet with no sender is dropped before any receipt is sent.
        val from: String = packet.getFrom() ?: return
        // A delivery confirmation is sent back only for storable one-to-one chat packets; group
        // packets and no-store packets get none.
        if (!packet.isNoStore && packet.type == ReengMessagePacket.Type.chat) {
            xmppManager.sendConfirmDeliveryMessage(packet.packetID, from, "", 0)
        }
        val listFriendMessageId = ArrayList<String>()
        val listGroupMessageId = ArrayList<String>()
        val listIdOfEvent: List<String> = packet.listIdOfEvent
        val seenState = packet.seenState

        val size = listIdOfEvent.size
        val conversationKey: String
        // Group packets name the conversation in the from JID. One-to-one packets use toRef when
        // it is present and from otherwise. For example, from "84901@host/res" gives the key
        // "84901".
        conversationKey = if (ReengMessagePacket.Type.groupchat == packet.type) {
            packet.from.split("@")[0].trim()
        } else if (packet.toRef != null && packet.toRef.isNotEmpty()) {
            packet.toRef.split("@")[0].trim()
        } else {
            packet.from.split("@")[0].trim()
        }

        // Events for a conversation that cannot be found are ignored, and nothing is written to
        // the database.
        val conversation = conversationHandler.findConversationByKey(conversationKey) ?: return

        val existThreadMessageIfOpen = conversationHandler.isShowingChatScreenConversation(conversationKey)

        //process react event [react/ remove react message]
        if (ReengEventPacket.EventType.react == packet.eventType) {
            // Reaction events carry their own add and remove data and return early, so they never
            // change message status.
            handleReactEventReceive(packet, conversation)
            return
        }

        if (seenState == -1) { // seenState -1: gói tin báo đã nhận (delivered)
            // Only messages below status 3 are raised to 3, so a delivered report that arrives
            // after the seen report does not lower a message that is already at 8.
            for (i in 0 until size) {
                val conversationSize = conversation.messages.size
                for (i1 in conversationSize - 1 downTo 0) {
                    val message = conversation.messages[i1]
                    if (message.status < 3 && message.packetId == listIdOfEvent[i]) {
                        message.status = 3
                        message.timeEvent = packet.timeSend
                        if (conversationHandler.isExistChatScreenWithConversation(conversation.conversationKey)) {
                            eventSendMessageShowingConversation.onNext(message.packetId)
                        }
                        eventSendMessageNewest.onNext(conversation.conversationKey)
                    }
                }
            }
            // The database is updated for every listed id, including messages that are not in
            // memory.
            mochaSDKDB.messageDao().updateStatusByPackIds(3, listIdOfEvent, packet.timeSend)
            return
        } else {// xử lý gói tin Sent seen thông thường

            var checkPacIdWasSeenNewest = false
            // The previous newest seen packet id is kept before the loop. When a newer message
            // becomes the newest seen, that older id is emitted too, so its row is refreshed as
            // well.
            val packetIdWasSeenNewest: String? = conversation.packIdMessageWasSeenNewest

            for (i in 0 until size) {
                val messageSize = conversation.messages.size
                for (j in messageSize - 1 downTo 0) {
                    val message = conversation.messages[j]
                    if (message.packetId == listIdOfEvent[i]) {
                        // change status message > set time seen
                        message.status = 8
                        Logger.d("MessageHandlerImp", "set seen status + " + message.hashCode())
                        message.timeEvent = packet.timeSend
                        // set message seen only newest
                        if (message.time > conversation.timeSendMessageWasSeenNewest) {
                            checkPacIdWasSeenNewest = true
                            conversation.timeSendMessageWasSeenNewest = message.time
                            conversation.packIdMessageWasSeenNewest = message.packetId

                            mochaSDKDB.conversationDao().update(conversation)
                        }

                        // set message seen only newest
                        if (checkPacIdWasSeenNewest && packetIdWasSeenNewest != null) {
                            eventSendMessageShowingConversation.onNext(packetIdWasSeenNewest)
                            checkPacIdWasSeenNewest = false
                        }

                        if (conversationHandler.isExistChatScreenWithConversation(conversation.conversationKey)) {
                            eventSendMessageShowingConversation.onNext(message.packetId)
                        }
                        eventSendMessageNewest.onNext(conversation.conversationKey)

                        // Timed messages start their countdown when the peer has seen them. The
                        // expiry time is set on the message, the timer is started, and the row is
                        // saved at once.
                        if (message.readTimeSeconds > 0) {
                            message.setTimedMessExpiredTime()
                            TimedMessageManager.getInstance().startCountDownMessage(message)

                            val messageDao = mochaSDKDB.messageDao()
                            messageDao.update(message)
                        }
                        // Only the match closest to the end of the list is updated for each listed
                        // id.
                        break
                    }
                }
            }
            // All listed ids are written with status 8 and the packet's send time, whether or not
            // they were found in memory.
            val messageDao = mochaSDKDB.messageDao()
            messageDao.updateStatusByPackIds(
                8, listIdOfEvent, packet.timeSend
            )
        }
    }

    /**
     * Returns an array of six reaction counters, all zero.
     */
    private fun createListReaction(): IntArray {
        val list = IntArray(6)

        for (i in 0 until 6) {
            list[i] = 0
        }
        return list
    }

    /**
     * Handles a one-to-one incoming message. The steps are: save the sender, handle a recall, drop
     * blocked senders, build and send the delivery packet, then map the message, add it to the
     * conversation, notify, save and crawl any link.
     */
    fun processIncomingMessage(reengMessagePacket: ReengMessagePacket) {
        val sender = reengMessagePacket.from.split("@")[0]
        contactHandler.saveOrUpdatePhoneNumber(
            sender, reengMessagePacket.senderName , reengMessagePacket.lastAvatar
        )

        // Recall packets are handled before the block check, so a recall from a blocked sender is
        // still processed.
        if (reengMessagePacket.subType == ReengMessagePacket.SubType.restore) { // bản tin xóa tin nhắn
            handleInComingReCallMessage(reengMessagePacket, sender)
            return
        }
        //người gửi trong blacksir -> không nhận sự kiện nhắn tin
        if (ConversationHandler.getInstance(context).isBlockUser(sender)) return

        // create packet send delivery
        val existThreadMessageIfOpen =
            conversationHandler.isShowingChatScreenConversation(sender)
        // The send_seen setting defaults to true when it has never been set, and it is passed on
        // to the delivery packet builder.
        val sendSeen = SharePreferenceUtil.getInstance(context)
            .settingPreferences.getBoolean("send_seen", true)

        val packetSendDelivery = messageMapping.createPacketSendDelivery(
            reengMessagePacket, 0, existThreadMessageIfOpen, sendSeen
        )

        // map message
        val message = messageMapping.mapIncomingMessage(reengMessagePacket)
        message.isFailure = false
        // When the chat is open the message counts as read on arrival, and the delivery packet
        // goes on the wait list so it is resent until the server confirms it. When the chat is
        // closed the packet is sent once and not tracked.
        if (existThreadMessageIfOpen) {
            message.readState = 1
            addPacketConfirmSent(packetSendDelivery)
        } else {
            message.readState = 0
        }

        // send packet send_delivery
        messageHandlerScope.launch{
            xmppManager.sendPacketNoWaitResponse(packetSendDelivery)
        }

        // A message of unknown type is still acknowledged but is neither stored nor shown.
        if (message.messageType == Message.NOT_DEFINE) return

        val conversation =
            conversationHandler.findOrCreateConversationByKey(sender)

        // The unread count is taken before the message is added, so the comparison after saving
        // shows whether this message changed it.
        val oldUnread = conversation.messageUnread

        if (ConversationHandler.getInstance(context).isBlockUser(conversation.conversationKey)) return

        conversationHandler.checkAndSavePhoneNumber(conversation, sender)

        var needUpdateConversation = false

        // tin nhắn có thời gian hủy: gán lại thời gian đó cho conversation
        if (message.messageType == Message.TEXT || message.messageType == Message.IMAGE) {
            try {
                message.readTimeSeconds = reengMessagePacket.readTimeInSeconds
                if (conversation.readTimeSeconds != reengMessagePacket.readTimeInSeconds) {
                    needUpdateConversation = true
                    conversation.updateReadTimeSeconds(reengMessagePacket.readTimeInSeconds)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // cập nhật conversation
        conversationHandler.addMessageToConversation(message, conversation)
        message.conversationId = conversation.id
        message.isShowAvatar = true

        // isCharsetChange is false here, so notifyReceiveMessage only calls the listeners and
        // shows no system notification.
        notifyReceiveMessage(message, conversation, false)

        //lưu message nhận vào database: update conversation
        messageHandlerScope.launch {

            // The database save runs in the background after the in-memory update above, so views
            // already show the message before it has a row id.
            conversationHandler.saveMessageAndUpdateConversation(
                existThreadMessageIfOpen,
                message,
                this@MessageHandlerImp,
                conversation,
                needUpdateConversation,
                reengMessagePacket
            )

            // update total unread conversation
            val newUnread = conversation.messageUnread
            // The total unread count is recomputed only when adding this message changed the
            // conversation's unread count, and from the database, so once the conversation is saved.
            if (oldUnread != newUnread) {
                ConversationHandler.getInstance(context).getTotalUnreadMessage()
            }
        }

        //crawler url nếu là tin nhắn text
        checkAndCrawlerUrl(message)
    }


    /**
     * Handles an incoming group message. The group is named by the from JID, and the member who
     * sent the message by packet.sender.
     */
    fun handleIncomingMessageGroup(packet: ReengMessagePacket) {
        var conversation: Conversation? = null
        val sender = packet.from.split("@")[0]
        // lưu/cập nhật thông tin người gửi
        contactHandler.saveOrUpdatePhoneNumber(
            packet.sender, packet.senderName , packet.lastAvatar
        )

        if (packet.subType == ReengMessagePacket.SubType.restore) { // Bản tin restore message
            // The recall handler starts its own coroutine, so this launch only moves the call off
            // the caller's thread.
            messageHandlerScope.launch {
                handleInComingReCallMessage(packet, sender)
            }
            return
        }
        // create packet send delivery
        val existThreadMessageIfOpen =
            conversationHandler.isShowingChatScreenConversation(sender)
        val sendSeen = SharePreferenceUtil.getInstance(context)
            .settingPreferences.getBoolean("send_seen", true)
        // Chat mode 1 marks the delivery packet as a group delivery, where the one-to-one path
        // uses 0.
        val packetSendDelivery = messageMapping.createPacketSendDelivery(
            packet, 1, existThreadMessageIfOpen, sendSeen
        )

        // map message
        val message = messageMapping.mapIncomingMessage(packet)
        message.isFailure = false
        if (existThreadMessageIfOpen) {
            message.readState = 1
            addPacketConfirmSent(packetSendDelivery)
        } else {
            message.readState = 0
        }

        // send packet send_delivery
        messageHandlerScope.launch{
            xmppManager.sendPacketNoWaitResponse(packetSendDelivery)
        }
        if (message.messageType == Message.NOT_DEFINE) {
            return
        }

        // check xem co hoi thoai trong db chua
        conversation = conversationHandler.findConversationByKey(sender)

        // Case tạo mới một conversation
        if (conversation == null) {
            // tạo mới conversation rỗng
            conversation = Conversation(1)
            conversation.messages = ArrayList()
            conversation.conversationKey = sender
            messageHandlerScope.launch{ conversationHandler.getInformationGroup(conversation!!) }
        }

        // The unread count is taken before the message is added and compared only after
        // handleIncomingGroupMessageInDb has run.
        val oldUnread = conversation.messageUnread
        // cập nhật conversation

        conversationHandler.addMessageToConversation(message, conversation)
        message.conversationId = conversation.id
        // save message
        messageHandlerScope.launch {
            conversationHandler.handleIncomingGroupMessageInDb(
                message,
                this@MessageHandlerImp,
                existThreadMessageIfOpen,
                conversation
            )
            // update total unread conversation (from the database, so once the conversation is saved)
            val newUnread = conversation.messageUnread
            if (oldUnread != newUnread) {
                ConversationHandler.getInstance(context).getTotalUnreadMessage()
            }
        }

        // Listeners are called right after the save is launched, so they can run before the
        // message is in the database.
        notifyReceiveMessage(message, conversation, false)

        // Survey messages, other than those with callState 15, also go to ConversationHandler's
        // group call handling.
        if (message.messageType == Message.SURVEY && message.callState != 15) {
            messageHandlerScope.launch {
                conversationHandler.handleIncomingGroupCallEvent(conversation, this@MessageHandlerImp, message)
            }
        }

        //crawler url nếu là tin nhắn text
        checkAndCrawlerUrl(message)
    }


    /**
     * Handles a message from an official account (chat mode 2). The delivery packet always asks
     * for seen, always goes on the wait list, and is sent on the calling thread.
     */
    fun handleInComingOAMessage(packet: ReengMessagePacket) {
        val sender = packet.from.split("@")[0]
        val officialName = packet.officalName
        val packetId = packet.packetID

        // create packet send delivery
        val existThreadMessageIfOpen =
            conversationHandler.isShowingChatScreenConversation(sender)
        val packetSendDelivery = messageMapping.createPacketSendDelivery(
            packet, 2, existThreadMessageIfOpen, true
        )

        addPacketConfirmSent(packetSendDelivery)
        // send packet send_delivery
        xmppManager.sendPacketNoWaitResponse(packetSendDelivery)
        // nếu là bản tin toast message
        if (packet.subType == ReengMessagePacket.SubType.toast) {
            if (!TextUtils.isEmpty(packet.body)) {

                for (messageHandlerListener in handlerListenerList) {
                    messageHandlerListener.onToastEvent(sender, packet.body)
                }
            } else return
        } else {
            // map message
            val message = messageMapping.mapIncomingMessage(packet)
            if (!TextUtils.isEmpty(packet.idCamp)) {
                // The campaign id and name are joined with ";" in originPath.
                // sendListSentMessageEvent splits them back out when it reports the message as
                // seen.
                message.originPath = packet.idCamp + ";" + packet.nameCamp
            }
            if (existThreadMessageIfOpen) {
                message.readState = 1
            } else {
                message.readState = 0
            }

            if (message.messageType == Message.NOT_DEFINE) {
                return
            }

            // The code passed to changeOAField says what changed: 0 for name and avatar, 3 for
            // name only, and the initial 1 for avatar only. -1 means no change, or a new
            // conversation that already has both set.
            var needSetOAField = 1
            var conversation = conversationHandler.findConversationByKey(sender)
            // Case tạo mới một conversation
            if (conversation == null) {
                // tạo mới conversation rỗng
                conversation = Conversation(2)
                conversation.messages = ArrayList()
                conversation.conversationKey = sender
                conversation.avatar = packet.avatarUrl
                conversation.groupName = officialName
                needSetOAField = -1
            } else {
                // When the avatar URL changes, the cached file at <app
                // folder>/avatars/official/<sender>.jpg is deleted before the new URL is stored.
                if (conversation.groupName != officialName && conversation.avatar != packet.avatarUrl) {
                    needSetOAField = 0
                    val root = MochaSDKManager.getInstance().pathFolderApp
                    val path =
                        root + "/avatars/official" + File.separator + sender + ".jpg"
                    val f = File(path)
                    if (f.exists()) {
                        f.delete()
                    }
                    conversation.avatar = packet.avatarUrl
                    conversation.groupName = officialName
                } else if (conversation.groupName != officialName) {
                    needSetOAField = 3
                    conversation.groupName = officialName
                } else if (conversation.avatar != packet.avatarUrl) {
                    val root = MochaSDKManager.getInstance().pathFolderApp
                    val path =
                        root + "/avatars/official" + File.separator + sender + ".jpg"
                    val f = File(path)
                    if (f.exists()) {
                        f.delete()
                    }
                    conversation.avatar = packet.avatarUrl
                } else {
                    needSetOAField = -1
                }
            }
            val oldUnread = conversation.messageUnread

            // cập nhật conversation
            conversationHandler.addMessageToConversation(message, conversation)
            message.conversationId = conversation.id

            // Saving runs in the background. The listeners and the field update below do not wait
            // for it.
            messageHandlerScope.launch(appExecutors.dispatcher) {
                conversationHandler.handleInComingOaMessage(
                    message,
                    this@MessageHandlerImp,
                    existThreadMessageIfOpen,
                    conversation
                )
            }

            notifyReceiveMessage(message, conversation, false)

            if (needSetOAField != -1) {
                conversationHandler.changeOAField(needSetOAField, conversation)
            }

            // update total unread conversation
            val newUnread = conversation.messageUnread
            if (oldUnread != newUnread) {
                ConversationHandler.getInstance(context).getTotalUnreadMessage()
            }

            //crawler url nếu là tin nhắn text
            checkAndCrawlerUrl(message)
        }
    }

    /**
     * xử lý khi nhận dc gói tin thu hồi tin nhắn
     */
    private fun handleInComingReCallMessage(packet: ReengMessagePacket, sender: String) {
        if (packet.fileId.isNullOrEmpty()) return
        messageHandlerScope.launch{
            val message = mochaSDKDB.messageDao().getMessageByPacketId(packet.fileId!!)
            // Only a message whose conversation key equals the packet's sender is recalled, so a
            // packet cannot recall a message from another conversation.
            if (message != null && message.conversationKey == sender) {
                val conversation =
                    conversationHandler.findConversationByKey(message.conversationKey , true)
                if (conversation != null) {

                    val messages = conversation.messages
                    val size = messages.size
                    //cập nhật trên cell view
                    for (i in size - 1 downTo 0) {
                        val mes = messages[i]
                        if (mes.packetId == packet.fileId) {
                            mes.messageType = Message.RECALL

                            DownloadHandler.getInstance()
                                .cancelDownload(mes.packetId) // cancel downloadreceive

                            deleteResourceMessage(mes) // xóa resouce của tin nhắn

                            for (listener in handlerListenerList) {
                                listener.onMessageChangeType(mes)
                            }

                            // notify on list cell view
                            conversationHandler.notifyChangeLastMessage(conversation)

                            mochaSDKDB.messageDao().update(mes)
                            return@launch
                        }
                    }
                }
                // When no in-memory copy was found, only the database row's type is changed, to
                // 10.
                mochaSDKDB.messageDao().updateType(packet.fileId!!, 10)
            }
        }
    }





    internal fun showMessageNotification(message: Message?, conversation: Conversation?) {
        // The listener is read once into a local, so a callback swapped in the meantime does not
        // change which one is used. The notification is shown on the main thread.
        val listener = messageNotificationListener
        listener?.let {
            messageHandlerScope.launch ( Dispatchers.Main){
                conversation?.let { c -> it.showMessageNotification(c, message) }
            }
        }
    }

    override fun resendMessage(message: Message) {
        // Hands the message to the resend handler, which sends it again at once instead of waiting
        // for its normal resend.
        resendMessageHandler.forceResendMessage(message)
    }

    override fun updateMessage(message: Message) {
        // The database write runs in the background. A failure is only logged, and the in-memory
        // message keeps its changes.
        messageHandlerScope.launch{
            try {
                mochaSDKDB.messageDao().update(message)
            } catch (e: Exception) {
                Timber.e("update message error $e")
            }
        }

    }

    @Throws(Exception::class)
    override fun buildSendCommonMessage(conversation: Conversation, type: Int): Message {
        val message: Message =
            Message(
                reengAccountHandler.myNumber,
                conversation.conversationKey,
                TimerHelper.currentTime,
                genPacketIDHelper.getMessagePacketId(
                    type.toString(),
                    conversation.type
                )
            )
        message.messageType = type
        message.conversationId = conversation.id

        // tin nhắn có thời gian hủy: lấy thời gian hủy của conversation
        if (message.isCheckTimedMessage()) {
            message.readTimeSeconds = conversation.readTimeSeconds
        }
        return message
    }

    override fun createPacketSendDeliver(
        receivedPacket: ReengMessagePacket ,
        chatMode: Int ,
        existThreadMessageIfOpen: Boolean ,
        sendSeen: Boolean ,
    ): ReengEventPacket {
        return messageMapping.createPacketSendDelivery(
            receivedPacket,
            chatMode,
            existThreadMessageIfOpen,
            sendSeen
        )
    }


    /**
     * BUFFER keeps every item that the subscriber has not yet taken, so a slow subscriber still
     * gets every received message.
     */
    override fun getMessageReceiveFlowable(): Flowable<Message?> {
        return messageReceivePublishSubject.toFlowable(BackpressureStrategy.BUFFER)
    }


    override fun getEventSendShowingConversationFlowable(): Flowable<String?> {
        return eventSendMessageShowingConversation.toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Marks one message as read (readState 2) in the database and signals the open chat screen, if
     * any. The in-memory copy is left to the caller.
     */
    override fun updateConfirmStateMessage(message: Message) {
        if (conversationHandler.isExistChatScreenWithConversation(message.conversationKey)) {
            eventSentSeenPublishSubject.onNext(message.packetId)
        }
        mochaSDKDB.messageDao().updateReadStateByPackIds(
            2,listOf(message.packetId)
        )
    }

    override fun updateMessages(messages: List<Message>) {
        mochaSDKDB.messageDao().update(messages)
    }

    override fun eventSendMessageNewest(): PublishSubject<String> {
        return eventSendMessageNewest
    }

    /**
     * Marks incoming unread messages as read and sends seen packets for them, returning how many
     * were reported. Each packet goes on the wait list, so its receipt reaches the seen branch of
     * processReceivePacket, which writes readState 2 to the database.
     */
    override fun sendListSentMessageEvent(
        messages: List<Message>, conversation: Conversation
    ): Int {
        var totalUnReadMessage = 0
        // Group seen reports are sent per member. For example, two unread messages from A and one
        // from B produce two packets, each with its member as sender, and a return value of 3.
        if (conversation.type == 1) {
            val memberSeen = HashMap<String, ArrayList<String>>()
            val size = messages.size
            for (i in size - 1 downTo 0) {
                val entry = messages[i]
                // Không phải tin nhắn mình gửi
                if (entry.direction == 1 && entry.readState != 2) {
                    // Messages with no packet id are marked seen locally but are neither reported
                    // nor counted, because the peer could not match them.
                    if (entry.packetId == null || entry.packetId!!.isBlank()) {
                        entry.status = 8
                        entry.readState = 2
                        continue
                    } else {
                        entry.readState = 2
                        var listPackId = memberSeen[entry.senderNumber]
                        if (listPackId == null) {
                            listPackId = ArrayList()
                            memberSeen[entry.senderNumber] = listPackId
                        }
                        listPackId.add(entry.packetId)
                    }
                }
            }

            for ((key, value) in memberSeen) {
                val packet = messageMapping.createPacketSendListSeen(
                    value, conversation.conversationKey, conversation.type
                )
                packet.setSender(key)
                totalUnReadMessage += value.size
                packet.fromOpr = configHandler.operator
                addPacketConfirmSent(packet)
                xmppManager.sendPacketNoWaitResponse(packet)
            }
        } else {
            val packetIdList = ArrayList<String>()
            var idCamp: String? = null
            var nameCamp: String? = null
            val size = messages.size
            // The list is walked from its end, so packet ids are collected from the last message
            // back to the first.
            for (i in size - 1 downTo 0) {
                val entry = messages[i]
                // Không phải tin nhắn mình gửi
                if (entry.direction == 1 && entry.readState != 2) {
                    entry.readState = 2
                    packetIdList.add(entry.packetId)
                    // Official account conversations (type 2) also report the campaign. Because
                    // the loop runs backwards, the last message handled (the first in the list)
                    // sets the values. "c1;Spring" gives id c1 and name Spring; "c1" alone leaves
                    // the name null.
                    if (conversation.type == 2) {
                        val originPath = entry.originPath
                        if (originPath != null) {
                            try {
                                if (originPath.contains(";")) {
                                    val text = originPath.split(";")
                                    idCamp = text[0]
                                    nameCamp = text[1]
                                } else {
                                    idCamp = originPath
                                }
                            } catch (exception: Exception) {
                                Timber.e(exception)
                            }
                        }
                    }
                }
            }
            // One packet covers all reported messages of a non-group conversation. When nothing
            // was unread, no packet is sent and 0 is returned.
            if (packetIdList.size > 0) {
                totalUnReadMessage += packetIdList.size
                val packet = messageMapping.createPacketSendListSeen(
                    packetIdList, conversation.conversationKey, conversation.type
                )
                packet.idCamp = idCamp
                packet.nameCamp = nameCamp
                packet.fromOpr = configHandler.operator
                addPacketConfirmSent(packet)
                xmppManager.sendPacketNoWaitResponse(packet)
            }
        }
        return totalUnReadMessage
    }


    override fun emitMessageExceedResend(message: Message) {
        val conversation = conversationHandler.getConversationById(message.conversationId)
        if (conversation != null && conversation.messages.isNotEmpty()) {
            val size = conversation.messages.size
            val messageId = conversation.messages[size - 1].id
            message.id
        }
        // The packet id is emitted only when a chat screen for that conversation exists.
        if (conversationHandler.isExistChatScreenWithConversation(message.conversationKey)) {
            messageExceedResendPublish.onNext(message.packetId)
        }
    }

    override fun messageExceedResendObservable(): Observable<String> {
        return messageExceedResendPublish
    }

    override fun buildSendPacketMessage(message: Message, conversation: Conversation): ReengMessagePacket {
        return messageMapping.buildSendPacketMessage(message , conversation)
    }

    /**
     * Only one-to-one conversations (type 0) are subscribed, and only when the peer's phone number
     * is already in the contact cache.
     */
    fun subscribePhoneNumber(conversation: Conversation) {
        if (conversation.type == 0) {
            val phoneNumber =
                contactHandler.findPhoneNumberInMem(conversation.conversationKey)
            if (phoneNumber != null) {
                subscriberManager.subscribePhoneNumber(phoneNumber)
            }
        }
    }

    override fun emitCallMessage(messageCall: MochaCallMessage, conversation: Conversation) {
        // The call history cache is updated first for both directions.
        notifyNewCallHistory(messageCall)
        // Outgoing calls (direction 0) go through EmitCallMessageAction on IO. Incoming calls are
        // only passed to listeners.
        if (messageCall.direction == 0) {
            messageHandlerScope.launch(Dispatchers.IO) {
                EmitCallMessageAction(conversation, messageCall, this@MessageHandlerImp).run()
            }
        } else { // call incoming
            notifyNewMessage(messageCall, conversation, false)
        }
    }

    fun notifyNewMessage(
        message: Message, conversation: Conversation, isCharsetChange: Boolean
    ) {
        // When isCharsetChange is false, or the chat is open, only startIdShowNotification is set.
        // A system notification is shown only when the flag is true and the chat is closed.
        // Listeners are called in both cases.
        if (!isCharsetChange || conversationHandler.isShowingChatScreenConversation(conversation.conversationKey)) {
            conversation.startIdShowNotification = message.id

        } else {
            showMessageNotification(message, conversation)
        }
        for (messageHandlerListener in handlerListenerList) {
            messageHandlerListener.onNewMessage(message)
        }
    }

    /**
     * Like notifyNewMessage, but it calls onReceiveMessage and leaves startIdShowNotification
     * unchanged. With isCharsetChange false, no notification is shown.
     */
    private fun notifyReceiveMessage(
        message: Message, conversation: Conversation, isCharsetChange: Boolean
    ) {
        if (!isCharsetChange || conversationHandler.isShowingChatScreenConversation(
                conversation.conversationKey
            )
        ) { // message of conversation currently open
        } else {
            showMessageNotification(message, conversation)
        }

        for (messageHandlerListener in handlerListenerList) {
            messageHandlerListener.onReceiveMessage(message)
        }
    }

    fun addMessageHandlerListener(messageHandlerListener: MessageHandlerListener) {
        // The contains check keeps a listener from being added twice, so no event reaches it
        // twice.
        if (!handlerListenerList.contains(messageHandlerListener)) handlerListenerList.add(
            messageHandlerListener
        )
    }

    fun removeMessageHandlerListener(messageHandlerListener: MessageHandlerListener) {
        handlerListenerList.remove(messageHandlerListener)
    }

    /**
     * thay đổi trạng thái của tin nhắn
     */
    fun notifyMessageChangeState(message: Message) {
        for (messageHandlerListener in handlerListenerList) {
            messageHandlerListener.onMessageChangeState(message)
        }
    }

    /**
     * báo cho các listener tin nhắn đã thay đổi sự kiện
     */
    fun notifyChangeEventMessage(message: Message, sender: String, eventMessage: Int) {
        for (messageHandlerListener in handlerListenerList) {
            messageHandlerListener.changeEventMessage(message, sender, eventMessage)
        }
    }



    /**
     * Running jobs are cancelled, but the Rx subscriptions made in init stay active, and the scope
     * can still launch new work.
     */
    override fun release() {
        // cancel all coroutine job
        superJob.cancelChildren()
    }

    fun sendFailureMessage(message: Message) {
        // The status is set before the listeners run, so they see the failed state. The row is
        // written last, on the calling thread.
        message.status = 2
        for (messageHandlerListener in handlerListenerList) {
            messageHandlerListener.sendFailureMessage(message)
        }
        mochaSDKDB.messageDao().update(message)
    }

    /**
     * xóa tin nhắn(chỉ xóa) + remove download + remove upload + remove handle send
     */
    fun deleteMessage(message: Message) {

        // cancel send, down, encypt
        TimedMessageManager.getInstance()
            .stopCountDownMessage(message)

        CompressVideoManager.getInstance(context)
            .cancel(message.packetId)

        DownloadHandler.getInstance().cancelDownload(message.packetId)

        FileUploadHandlerImp.getInstance(context).cancelUpload(message.packetId)

        deleteResourceMessage(message) // xóa file tin nhắn

        resendMessageHandler.removeObject(message.packetId)

        mochaSDKDB.messageDao().delete(message)
    }

    private fun deleteResourceMessage(message: Message) {
        // xóa file tin nhắn, thumb video
        if (message.direction != 0 || message.messageType != Message.IMAGE) {
            message.filePath?.let { FileUtils.deleteFile(it) }
        }
        if (message.messageType == Message.SHARE_VIDEO) {
            message.videoThumbLocal?.let { FileUtils.deleteFile(it) }
        }

    }


    /** Recalls a message of a conversation held in memory, with no callback. */
    override fun retrieveMessage(message: Message) {
        conversationHandler.findConversationInMem(message.conversationId)?.let { recallMessage(message, it) {} }
    }

    /**
     * thu hồi tin nhắn
     */
    fun recallMessage(message: Message, conversation: Conversation, callback: (Resource<Message?>)-> Unit) {
        // recallMessageTask runs on the scope's IO dispatcher and reports its outcome through the
        // callback as a Resource.
        messageHandlerScope.launch {
            recallMessageTask(message,this@MessageHandlerImp,callback,conversation)
        }
    }

    /**
     * lấy ds lịch sử cuộc gọi
     */
    override fun getCallHistory(provider: Long): MutableList<CallHistory>? {
        // The cache is loaded from the database only while it is null or empty. Once it holds
        // entries, later calls return it whatever provider they pass; releaseCallHistory clears it
        // to force a reload.
        if (mapCallMessage == null || mapCallMessage!!.isEmpty()) {
            val cursor: Cursor? = mochaSDKDB.messageDao().getCallMessage(provider)
            if (cursor != null) {
                mapCallMessage = HashMap<String, CallHistory>()

                while (cursor.moveToNext()) {

                    // The columns are read by position: friend number, duration, time, type,
                    // direction and state, in that order.
                    val friendNumber: String = cursor.getString(0)
                    val duration: Int = cursor.getInt(1)
                    val time: Long = cursor.getLong(2)
                    val type: Int = cursor.getInt(3)
                    val direction: Int = cursor.getInt(4)
                    val state: Int = cursor.getInt(5)

                    val callHistory = CallHistory(
                        friendNumber, duration, time, type, direction, state
                    )

                    val parentEntry = mapCallMessage?.get(callHistory.friendNumber)

                    // The first row read for a friend becomes that friend's entry, and each later
                    // row for the same friend is pushed into its child list.
                    if (parentEntry != null) {
                        parentEntry.pushChildCall(callHistory)
                    } else {
                        mapCallMessage?.put(callHistory.friendNumber, callHistory)
                    }
                }
                cursor.close()
            }
        }
        if (mapCallMessage != null) {
            // The friend entries are copied into a new list and sorted newest first by time. null
            // is returned only when the cursor was null and no cache existed.
            val callHistories = ArrayList(mapCallMessage!!.values)
            // sắp xếp theo thời gian giảm dần
            callHistories.sortWith { callHistory1, callHistory2 ->
                compareCallHistoryByTime(callHistory1, callHistory2)
            }
            return callHistories
        }
        return null
    }

    private fun compareCallHistoryByTime(
        callHistory1: CallHistory, callHistory2: CallHistory
    ): Int {
        // Returning -1 when the first time is greater puts newer calls first, giving a
        // descending sort. Equal times compare as 0.
        return if (callHistory1.time > callHistory2.time) {
            -1
        } else if (callHistory1.time < callHistory2.time) {
            1
        } else {
            0
        }
    }

    fun addCallHistoryListener(callHistoryListener: CallHistoryListener) {
        callHistoryListeners.add(callHistoryListener)
    }

    fun removeCallHistoryListener(callHistoryListener: CallHistoryListener) {
        callHistoryListeners.remove(callHistoryListener)
    }

    /**
     * Keeps a loaded cache current. The new call becomes the friend's entry, and the previous
     * entry is inserted at the front of the child list it already had. For example, P with
     * children [c1] followed by a new call N gives N with children [P, c1].
     */
    private fun notifyNewCallHistory(message: MochaCallMessage) {
        if (mapCallMessage != null) {
            val callHistory = CallHistory(
                message.conversationKey,
                message.duration.toInt(),
                message.time,
                message.direction,
                message.messageType,
                message.callState
            )

            val parentEntry = mapCallMessage?.get(callHistory.friendNumber)

            if (parentEntry != null) {
                mapCallMessage?.remove(parentEntry.friendNumber)
                callHistory.listChild = parentEntry.listChild
                if (callHistory.listChild == null) {
                    callHistory.listChild = arrayListOf(parentEntry)
                } else {
                    callHistory.listChild?.add(0, parentEntry)
                }
                // An existing friend produces onCallHistoryChange with the old and new entries. A
                // first call for a friend produces onNewCallHistory.
                for (callHistoryListener in callHistoryListeners) {
                    callHistoryListener.onCallHistoryChange(parentEntry, callHistory)
                }

            } else {
                for (callHistoryListener in callHistoryListeners) {
                    callHistoryListener.onNewCallHistory(callHistory)
                }
            }
            mapCallMessage?.put(callHistory.friendNumber, callHistory)
        }
    }

    private fun crawlerUrl(url: String, message: Message){
        // MessageCrawlerListener receives the message and this handler, so the crawl result can be
        // applied to that message.
        CrawlerUrlUtil.crawlerUrl(url, MessageCrawlerListener(message, this))
    }

    private fun checkAndCrawlerUrl(message: Message){
        // Only messages of type 1 are crawled, and only for the first URL Utils finds in their
        // content.
        if (1 == message.messageType) {
            val url: String = Utils.getFirstUrl(message.content)
            if (!TextUtils.isEmpty(url)) {
                crawlerUrl(url, message)
            }
        }
    }


    fun forwardMessage(conversationKey: String, ctShare: Message){
        val conversation = conversationHandler.findOrCreateConversationByKey(conversationKey)
        // The forwarded copy is the user's own: direction 0, the user's number as sender, and a fresh
        // packet id. Its confirmation and resend tracking therefore never match the original message.
        val message = ctShare.clone()!!

        message.direction = 0
        message.senderNumber = reengAccountHandler.myNumber
        message.conversationKey = conversationKey
        message.packetId =
            genPacketIDHelper.getMessagePacketId(message.messageType.toString(), conversation.type)

        // sendMessage is asynchronous, so the listeners below are told about the message before
        // AddSendMessageAction has run.
        sendMessage(message, conversation)

        notifyNewMessage(message, conversation, false)
    }


    /**
     * Saved notes are stored as one JSON list in encrypted preferences, under a key that ends with
     * this account's number. Display names are refreshed from contacts on each read. Any failure
     * gives back whatever had been collected, often an empty list.
     */
    fun getListSavedMessage(): ArrayList<NoteMessage>{
        var list = ArrayList<NoteMessage>()
        try {
            val keySave = "ms_list_save_message_key" + reengAccountHandler.myNumber

            val savedStore = EncryptSharePreferenceUtil.getInstance(context)
                .getString(keySave)

            val listSaved = GsonProvider.gsonInstance.fromJson<ArrayList<NoteMessage>>(
                savedStore,
                object : TypeToken<ArrayList<NoteMessage>>() {}.type
            )

            if (listSaved != null) {
                // lay ten lien he trong danh ba de hien thi
                for (message in listSaved) {
                    // A null msisdn is looked up as an empty string, so the lookup always gets a
                    // non-null argument.
                    val msisdn = if (message.msisdn != null) message.msisdn!! else ""
                    val phoneNumber = contactHandler.findPhoneNumberByPhone(msisdn)
                    if (phoneNumber != null) {
                        message.name = phoneNumber.showName
                    }
                }
                list.addAll(listSaved)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }


    /**
    Store all note message in preference
     */
    fun saveMessage(message: Message?, conversation: Conversation?){
        if (message == null) {
            return
        }

        try {
            val keySave =
                "ms_list_save_message_key" + reengAccountHandler.myNumber

            val savedMessagesJson = EncryptSharePreferenceUtil.getInstance(context)
                .getString(keySave)

            val listSaved: ArrayList<NoteMessage> = ArrayList<NoteMessage>()
            //get list in preference
            try {
                val listStored: ArrayList<NoteMessage>? = GsonProvider.gsonInstance.fromJson(
                    savedMessagesJson,
                    object : TypeToken<ArrayList<NoteMessage>>() {}.type
                )
                if (listStored != null && listStored.size > 0) {
                    listSaved.addAll(listStored)
                }

            } catch (e: Exception) {
            }

            //convert message to note an add to list
            val messageSave = NoteMessage.convert2Note(message)
            if (conversation != null) {
                messageSave.conversationId = conversation.id
                messageSave.conversationKey = conversation.conversationKey
            }

            val phoneNumber = contactHandler.findPhoneNumberByPhone(message.senderNumber)

            // The display name is set only when the sender is a known contact; otherwise it is
            // null.
            messageSave.name = if (phoneNumber != null) phoneNumber.showName else null


            listSaved.add(0, messageSave)

            //save list to preference
            EncryptSharePreferenceUtil.getInstance(context).putString(
                keySave, GsonProvider.gsonInstance.toJson(listSaved)
            )


        } catch (e: Exception) {

        }

    }


    /**
     * Removes every note with the given packet id and writes the rest back. If the stored JSON
     * cannot be parsed, nothing is written.
     */
    fun removeSavedMessage(packetID: String?) {
        if (packetID == null || packetID.isEmpty()) return

        try {
            val keySave =
                "ms_list_save_message_key" + reengAccountHandler.myNumber

            val savedMessagesJson = EncryptSharePreferenceUtil.getInstance(context)
                .getString(keySave)

            var listSaved: ArrayList<NoteMessage>? = null
            //get list in preference
            try {
                listSaved = GsonProvider.gsonInstance.fromJson(
                    savedMessagesJson,
                    object : TypeToken<ArrayList<NoteMessage>>() {}.type
                )

            } catch (e: Exception) {
            }


            if (listSaved != null) {
                // Removing while iterating backwards keeps the indices of the entries not yet
                // checked valid.
                for (i in listSaved.indices.reversed()) {
                    if (packetID == listSaved[i].packetId) {
                        listSaved.removeAt(i)
                    }
                }

                //save list to preference
                EncryptSharePreferenceUtil.getInstance(context).putString(
                    keySave, GsonProvider.gsonInstance.toJson(listSaved)
                )
            }


        } catch (e: Exception) {

        }

    }

    fun releaseCallHistory(){
        // After clearing, the next getCallHistory reloads from the database, because it reloads
        // whenever the map is empty.
        mapCallMessage?.clear()
    }






    /**
     * get list message có chrs tương đồng vs keysearch, tìm kiếm tin nhắn trong cuộc hội thoại ms sử dụng
     */
    fun getListMessageLikeContent(conversation: Conversation?, s: String?): ArrayList<Message>{
        val list = ArrayList<Message>()
        // A null conversation, a null term or an empty term gives an empty list without querying.
        if (conversation == null || s == null || s.isEmpty()) return list
        try {
            // The term is wrapped in % for a contains match in the LIKE query. A query failure is
            // printed and leaves the list empty.
            list.addAll(mochaSDKDB.messageDao().getMessageLikeContent(conversation.id, "%$s%"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // show tên lên view message search
        for (message in list) {
            val phoneNumber = contactHandler.findPhoneNumberByPhone(message.senderNumber?:"")
            if (phoneNumber != null) {
                message.senderName = phoneNumber.showName
            }
        }
        return list
    }

    /**
     * get list message gần 1 message, từ 1 message search đến mess khác
     */
    fun getListRelateMessageWhenSearch(message: Message?) : ArrayList<Message> {
        val list = ArrayList<Message>()
        if (message != null) {
            try {
                val preList = mochaSDKDB.messageDao().getPreviousRelateMessage(message.conversationId, message.id,15).toMutableList()
                // inverse order
                preList.sortWith(compareBy<Message>({ it.time }, { it.id }))
                val nextList = mochaSDKDB.messageDao().getNextRelateMessage(message.conversationId, message.id,15)
                list.addAll(preList)
                list.add(message)
                list.addAll(nextList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // show tên lên view message search
        for (m in list) {
            val phoneNumber = contactHandler.findPhoneNumberByPhone(m.senderNumber?:"")
            if(phoneNumber != null){
                m.senderName = phoneNumber.showName
            }
        }
        return list
    }

    /**
     * thả tim tin nhắn/ thả icon khác
     * @param message nhắn cần đc thả tim, react
     * @param number người gửi yêu cầu
     * @param react icon added
     */
    fun reactMessage(message: Message, number: String, react: Int, conversation: Conversation){
        // The reaction is applied locally, including the view update, before the packet goes out.
        // Other clients receive it through handleReactEventReceive.
        handleReactMessage(message, number, react, true, conversation)
        val packet = messageMapping.buildReactPacket(message,react,conversation)
        xmppManager.sendPacketNoWaitResponse(packet)
    }

    /**
     * handle react message khi receive packet
     */
    private fun handleReactMessage(message: Message, sender: String, react: Int, updateUi: Boolean, conversation: Conversation){
        // addReactMessage updates the message's own counts first. The second argument tells it
        // whether the reaction is this account's.
        message.addReactMessage(
            react,
            sender == reengAccountHandler.myNumber
        )
        if (updateUi) {
            val showingconversation = conversationHandler.getShowingconversation()
            if (conversation.id ==  showingconversation?.id) {
                for (messageHandlerListener in handlerListenerList) {
                    messageHandlerListener.changeEventMessage(message, sender, 0)
                }
            }
        }

        // After the add, a count above 1 means earlier reactions exist, so the stored row is
        // updated. A count of 1 means this was the first reaction, and a new row is inserted.
        if (message.countReaction > 1) {
            val reactionMessage = mochaSDKDB.reactionMessageDao().getReactionOfMessage(message.packetId)
            if (reactionMessage != null) {
                val parser = GsonProvider.parserGson
                val json = parser.parse(reactionMessage.reactionInfo)
                val jsonObject = json.asJsonObject

                val objRemote = jsonObject[sender]?.asJsonObject

                if (objRemote != null) {
                    // A reaction key missing for this sender counts as 0, so the first react of a
                    // given kind stores 1.
                    val current = if (objRemote[react.toString()] == null) 0 else objRemote[react.toString()].asInt
                    objRemote.addProperty(react.toString(), current + 1)
                } else {
                    // them thong bao react
                    val jo = JsonObject()
                    jo.addProperty(react.toString(), 1)
                    jsonObject.add(sender, jo)
                    // A notification is shown only for a sender new to this message, on a message
                    // this account sent, while that chat is closed.
                    if (!conversationHandler
                            .isShowingChatScreenConversation(conversation.conversationKey)
                        && message.senderNumber == reengAccountHandler.myNumber
                    ) {

                        // show messaga reaction notification
                        messageNotificationListener?.showReactionNotification(
                            sender,
                            message,
                            conversation
                        )
                    }
                }
                reactionMessage.reactionInfo = GsonProvider.gsonInstance.toJson(jsonObject)
                messageHandlerScope.launch {
                    mochaSDKDB.reactionMessageDao().update(reactionMessage)
                }
            }
        } else {
            val entityReact = ReactionMessage()
            entityReact.packetId = message.packetId
            val jo = JsonObject()
            val reactObject = JsonObject()

            reactObject.addProperty(react.toString(), 1)
            jo.add(sender, reactObject)

            entityReact.reactionInfo = jo.toString()
            if (!conversationHandler
                    .isShowingChatScreenConversation(conversation.conversationKey)
                && message.senderNumber == reengAccountHandler.myNumber
            ) {

                // show messaga reaction notification
                messageNotificationListener?.showReactionNotification(
                    sender,
                    message,
                    conversation
                )
            }
            messageHandlerScope.launch {
                mochaSDKDB.reactionMessageDao().insert(entityReact)
            }

        }
        // The message row is written on the calling thread; the reaction row writes are launched
        // in the background.
        mochaSDKDB.messageDao().update(message)
    }

    /**
     * Hủy thả tim
     */
    fun cancelReaction(message: Message, conversation: Conversation){
        // The cancel is applied locally first, then a react packet with value -1 and the cancel
        // flag is sent.
        handleCancelReactMessage(message, reengAccountHandler.myNumber, conversation, true)
        val packet = messageMapping.buildReactPacket(message, -1, conversation, true)
        xmppManager.sendPacketNoWaitResponse(packet)
    }


    /**
     * handle cancel react message khi receive packet
     */
    private fun handleCancelReactMessage(message: Message, sender: String, conversation: Conversation, updateUi: Boolean){
        val reaction = mochaSDKDB.reactionMessageDao().getReactionOfMessage(message.packetId)
        if (reaction != null) {
            if (sender == reengAccountHandler.myNumber) {
                // When this account cancels, its own reaction on the message is reset to -1.
                message.myReaction = -1
            }
            val parser = GsonProvider.parserGson
            val json = parser.parse(reaction.reactionInfo)
            if (json != null) {
                val jsonObject = json.asJsonObject
                if (jsonObject != null) {
                    val objReaction = jsonObject[sender]
                    if (objReaction != null) {
                        val objRemote = objReaction.asJsonObject
                        if (objRemote != null) {
                            if (message.listReaction != null) {
                                for ((key, value) in objRemote.entrySet()) {
                                    for (j in message.listReaction?.indices!!) {
                                        val reactionValue = message.listReaction?.get(j)
                                        if (key == reactionValue?.key.toString()) {
                                            reactionValue?.value = reactionValue?.value!! - value.asInt
                                            message.countReaction =
                                                message.countReaction - value.asInt
                                            // An entry that reaches zero is removed. The break
                                            // right after it keeps the loop from reading past the
                                            // removed index.
                                            if (reactionValue?.value == 0) {
                                                message.listReaction?.remove(reactionValue)
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            //update bundle for itemview message
                            message.updateReactionJO()
                        }
                    }

                    // update view realtime
                    if (updateUi) {
                        val showingconversation = conversationHandler.getShowingconversation()
                        if (conversation.id == showingconversation?.id) {
                            for (messageHandlerListener in handlerListenerList) {
                                messageHandlerListener.changeEventMessage(message , sender,0)
                            }
                        }
                    }
                    jsonObject.remove(sender)
                    reaction.reactionInfo = GsonProvider.gsonInstance.toJson(jsonObject)
                    // update db
                    mochaSDKDB.messageDao().update(message)
                    // The reaction row is deleted when the serialized JSON is empty; otherwise the
                    // reduced JSON is saved.
                    if(reaction.reactionInfo == null || reaction.reactionInfo?.length == 0){
                        mochaSDKDB.reactionMessageDao().delete(reaction)
                    }else{
                        mochaSDKDB.reactionMessageDao().update(reaction)
                    }
                }
            }
        }
    }


    /**
     * tìm message theo packid trong bộ nhớ
     */
    fun findMessageInMem(conversationKey: String, packId: String): Message?{
        val conversation = conversationHandler.findConversationByKey(conversationKey)
        if(conversation != null){
            conversation.messages?.let {
                for (message in it){
                    if(message.packetId == packId) return message
                }
            }
        }
        return null
    }

    /**
     * tìm message theo packid
     * @param conversationKey key của conversation để tìm trong bộ nhớ
     * @param packId find by key
     * @return mess finded or null
     */
    fun findMessage(conversationKey: String, packId: String): Message?{
        // check find mem
        var message = findMessageInMem(conversationKey, packId)
        if(message != null) return message
        // check find in db
        return  mochaSDKDB.messageDao().getMessageByPacketId(packId)
    }

    fun findMessageInDb(packId: String): Message?{
        return mochaSDKDB.messageDao().getMessageByPacketId(packId)
    }

    /**
     * handle packet react event
     * handle number reaction of message
     */
    private fun handleReactEventReceive(packet: ReengEventPacket , conversation: Conversation){
        val listPacketId = packet.listIdOfEvent
        var packetId: String? = null
        if (listPacketId != null && listPacketId.size > 0) {
            //find react message in db
            packetId = listPacketId[0]
        }
        if (packetId != null) {
            val react = packet.addReact
            val removeReact = packet.removeReact

            var conversationKey: String?
            var sender: String? = null
            // In a group the reacting member comes from packet.sender. In a one-to-one chat the
            // reactor is the peer, whose number is also the conversation key.
            if (ReengMessagePacket.Type.groupchat == packet.type) {
                conversationKey =
                    packet.from.split("@")[0].trim()
                sender = packet.sender
            } else {
                conversationKey = if (packet.toRef != null && packet.toRef.isNotEmpty()) {
                    packet.toRef.split("@")[0].trim()
                } else {
                    packet.from.split("@")[0].trim()
                }
                sender = conversationKey
            }

            // find message in mem if exist
            var updateUi = true
            var message = findMessageInMem(conversationKey, packetId )
            if (message == null) {
                //query in db
                updateUi = false
                message = findMessageInDb(packetId)
            }

            if (message != null) {
                // check react message
                // is remove reaction -> delete
                if (removeReact > 0) {
                    handleCancelReactMessage(message, sender!!, conversation, updateUi)
                } else {
                    handleReactMessage(message, sender!!, react, updateUi, conversation) // update ui and save db
                }
            }
        }
    }


    /**
     * get list message by type is types
     */
    fun getListMessageByType(type: Int, limit: Int) : List<Message>{
        return mochaSDKDB.messageDao().getListMessageByType(type, limit)
    }

    fun getListMessageByTypes(types: IntArray, limit: Int) : List<Message> {
        return mochaSDKDB.messageDao().getListMessageByTypes(types, limit)

    }

    fun getListMessageTypeLink(limit: Int) : List<Message> {
        // Passes 1 as the type argument of the link query together with the limit.
        return mochaSDKDB.messageDao().getListMessageTypeLink(1,limit)
    }


    /**
     * delete all messages of conversation
     */
    override fun deleteAllMessageConversation(conversationId: Int) {
        mochaSDKDB.messageDao().deleteAllMessageConversation(conversationId)
    }

    /**
     * Called when a timed message expires. The message is removed from its in-memory conversation
     * right away, while ConversationHandler deletes it from storage in the background.
     */
    fun processTimedMessageExpired(message: Message) {
        // Khi có tin chat hủy thì cập nhật lại conversation
        val conversation = conversationHandler.getConversationByKey(message.conversationKey)
        if (conversation != null) {
            val messages = conversation.messages
            // remove matches by equals on Message, so the object taken out is the one in the list
            // that is equal to this message.
            messages.remove(message)
        }
        // Off the main thread (the timer ticks there): the delete reaches the database.
        messageHandlerScope.launch(appExecutors.dispatcher) { conversationHandler.deleteMessage(message) }
    }

    fun getTotalMessages(): Long {
        return mochaSDKDB.messageDao().getTotalMessages()
    }

    fun deleteAllMessages() {
        mochaSDKDB.messageDao().deleteAll()
    }

    /**
     * Converts the backup models into messages for the given conversation and account number, and
     * inserts them in one batch. Returns the last inserted row id, or -1 when the list is empty.
     * For example, inserting three rows returns the id of the third.
     */
    fun insertRestoreMessageList(list: ArrayList<BackupMessageModel>, idConversation: Long, conversationKey: String): Long  {
        val myNumber = reengAccountHandler.myNumber

        val listMessageConverted = ArrayList<Message>()
        for (restoreMessage in list) {
            val messageConverted = restoreMessage.convertToMessage(idConversation, conversationKey, myNumber)
            listMessageConverted.add(messageConverted)
        }

        val messageIds = mochaSDKDB.messageDao().insert(listMessageConverted)
        return if (messageIds.isNotEmpty()) messageIds[messageIds.size - 1] else -1
    }


    /**
     * lấy ds ms để backup messages
     */
    fun getListMessageBackup(conversationKey: String): List<Message>{
        return mochaSDKDB.messageDao().getMessageBackup(conversationKey)
    }

    fun getMessageByConversation(conversationKey: String): List<Message>{
        return mochaSDKDB.messageDao().getMessageByConversation(conversationKey)
    }


    /**
     * gửi bản tin bật/tắt chat E2E
     */
    fun sendMessageEnableEncrypt(conversation: Conversation?, enable: Int){
        if(conversation == null) return
        val message = buildSendCommonMessage(conversation, 20)
        message.setStateEnableE2E(enable)
        message.direction = 0
        message.readState = 1
        message.callState = 19

        //set cho conversation bat tat E2E
        conversation.groupClass = if (enable == 1) {
            2
        } else {
            0
        }

        conversationHandler.updateConversation(conversation)

        sendMessage(message, conversation)

        notifyNewMessage(message, conversation, false)
    }

    /**
     * bản tin xử lý bật tat chat E2E
     * */
    fun processIncomingMessageE2e(reengMessagePacket: ReengMessagePacket) {

        val sender = reengMessagePacket.from.split("@")[0]
        val existThreadMessageIfOpen =
            conversationHandler.isShowingChatScreenConversation(sender)
        val sendSeen = SharePreferenceUtil.getInstance(context)
            .settingPreferences.getBoolean("send_seen", true)
        val packetSendDelivery = messageMapping.createPacketSendDelivery(
            reengMessagePacket, 0, existThreadMessageIfOpen, sendSeen
        )
        // map message
        val message = messageMapping.mapIncomingMessage(reengMessagePacket)
        message.isFailure = false
        if (existThreadMessageIfOpen) {
            message.readState = 1
            addPacketConfirmSent(packetSendDelivery)
        } else {
            message.readState = 0
        }
        // send packet send_delivery
        messageHandlerScope.launch {
            xmppManager.sendPacketNoWaitResponse(packetSendDelivery)
        }

        if (message.messageType == Message.NOT_DEFINE) {
            return
        }

        val conversation = conversationHandler.findOrCreateConversationByKey(
            sender
        )

        if (ConversationHandler.getInstance(context).isBlockUser(conversation.conversationKey)) return

        conversationHandler.checkAndSavePhoneNumber(conversation, sender)

        // Enabling sets groupClass 2 and takes the sender off the end-to-end off list. Disabling
        // sets 0 and adds the sender to that list.
        if (message.isEnableE2E()) { //đang bật chat mã hóa
            conversation.groupClass = 2
            conversationHandler.removePhoneNumberToListOffE2E(sender) // xoa khoi ds off
        } else {
            conversation.groupClass = 0
            conversationHandler.addPhoneNumberToListOffE2E(sender)
        }

        val oldUnread = conversation.messageUnread

        // cập nhật conversation
        conversationHandler.addMessageToConversation(message, conversation)
        message.conversationId = conversation.id
        message.isShowAvatar = true
        notifyReceiveMessage(message, conversation, false)

        //lưu message nhận vào database
        messageHandlerScope.launch {
            // The insert runs in the background, so message.id is filled in only after the
            // listeners above have already run.
            val id = mochaSDKDB.messageDao().insert(message)
            message.id = id
        }

        // The unread count is compared right away, not after the insert finishes.
        val newUnread = conversation.messageUnread
        if (oldUnread != newUnread) {
            ConversationHandler.getInstance(context).getTotalUnreadMessage()
        }

        // The event is posted sticky, so a subscriber that registers later still gets the latest
        // end-to-end state.
        EventBus.getDefault().postSticky(
            UpdateE2eStateEvent(
                conversation,
                message.isEnableE2E()
            )
        )
    }

    companion object {
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: MessageHandlerImp? = null

        fun getInstance(context: Context): MessageHandlerImp {
            return instance ?: synchronized(this) {
                instance ?: MessageHandlerImp(context).also { instance = it }
            }
        }
    }
}
