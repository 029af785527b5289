/*
 * Drives a chat screen for one conversation: it loads that conversation's messages page by page,
 * builds and sends text, contact, location, sticker, image, file and audio messages, and tracks
 * seen state, typing, downloads, blocking and sticker collections. Results reach the UI through
 * many LiveData fields, filled from RxJava streams and listener callbacks. The init block
 * subscribes to message and upload streams and registers listeners on the conversation, message
 * and contact handlers; onCleared removes them. Most events are filtered against the conversation
 * set by loadConversation, so loadConversation must run first; until then the send and load
 * methods return early. Blocking work runs on appExecutors.dispatcher or Dispatchers.IO, and
 * results are posted back to LiveData.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.text.Editable
import android.text.Spanned
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.MessageFileDownloadHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.SendMessageHandler
import com.jalrolix.core.handler.TimedMessageManager
import com.jalrolix.core.handler.TypingEventHandler
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.core.listener.ConversationHandlerListener
import com.jalrolix.core.listener.MessageHandlerListener
import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.BackgroundConversation
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.FileProgress
import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.data.local.MediaDataLocalSource
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.model.ShareLocationModel
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.model.api.DivineResponse
import com.jalrolix.mochasdknew.model.event.EventChangeMessage
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.player.VoiceStickerPlayer
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.sticker.StickerManagerListener
import com.jalrolix.mochasdknew.usecase.ChatUseCase
import com.jalrolix.mochasdknew.usecase.ChatUseCaseImp
import com.jalrolix.mochasdknew.util.EmotionUtil
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.ObservableLifeCycle
import com.jalrolix.mochasdknew.util.SaveToListLiveData
import com.jalrolix.mochasdknew.util.TagHelper
import com.jalrolix.mochasdknew.util.TimerHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The class implements two function types, so `this` can be handed out as a callback. The
 * two-argument invoke receives phone-number changes from conversationHandler. The four-argument
 * invoke receives typing events from typingEventHandler.
 */
class ChatViewModel(
    internal val mediaDataLocalSource: MediaDataLocalSource,
    application: Application
) : BaseLoadConversationViewModel(application), ConversationHandlerListener, ContactChangeListener,
    ((Conversation, PhoneNumber) -> Unit),
    ((Conversation, PhoneNumber, Int, Boolean) -> Unit) {

    /** Many common dependencies that is used for all model */
    internal val messageHandler: MessageHandlerImp by com.jalrolix.mochasdknew.ui.chat.messageHandler(application)

    /**
     * Built lazily from the application. The init block calls it, so in practice it is created
     * during construction.
     */
    private val contactHandler: ContactHandler by lazy { ChatViewModelContactHandlerProvider(application)() }

    /**
     * Built lazily. In this class it is first touched when sendFile or sendDivineMessage sends a
     * file or image.
     */
    internal val sendMessageHandler: SendMessageHandler by lazy {
        ChatViewModelSendMessageHandler(app)()
    }

    private val messageFileDownloadManager: MessageFileDownloadHandler by com.jalrolix.mochasdknew.ui.chat.messageFileDownloadManager(application)
    /**
     * loadConversation registers this ViewModel here as the typing callback, and onCleared removes
     * it.
     */
    private val typingEventHandler: TypingEventHandler by lazy { ChatViewModelTypingEventHandler(application)() }
    /**
     * Holds the page number asked for by loadMore. loadMessage adds it as a source of
     * messagesLoadMoreLiveData with observerPage, so each new value starts a page load.
     */
    private val _pageLiveData = MutableLiveData<Int>()
    val pageLiveData: LiveData<Int> get() = _pageLiveData
    val messagesLoadMoreLiveData: EventLiveData<List<Message>> by com.jalrolix.mochasdknew.ui.chat.messagesLoadMoreLiveData()
    val messagesLiveData: ObservableLifeCycle<List<Message>> by com.jalrolix.mochasdknew.ui.chat.messagesLiveData()
    // load receive message
    internal val receiveMessages = SaveToListLiveData<Message>()
    /**
     * The init subscription posts each received message into this one item at a time; observers
     * see it typed as a list.
     */
    val receiveMessagesLiveData: LiveData<List<Message>> get() = receiveMessages

    // load send message
    private val eventSendMessages = SaveToListLiveData<String>()
    /**
     * Fed by the init subscription to getEventSendShowingConversationFlowable, which delivers
     * strings on the main thread.
     */
    val eventSendMessagesLiveData: LiveData<List<String>> get() = eventSendMessages

    // receive your phone number in this conversation is typing
    internal val endTypingEvent: SaveToListLiveData<PhoneNumber> by lazy(ChatViewModelEndTypingEventLiveData)
    val endTypingEventLiveData: LiveData<List<PhoneNumber>> get() = endTypingEvent

    // select album
    private val _selectAlbumLiveData = EventLiveData<ArrayList<Album>>()
    /**
     * getImageGallery reads this back, so cached albums are re-posted before a fresh load replaces
     * them.
     */
    val mediaAlbumLiveData: LiveData<ArrayList<Album>> get() = _selectAlbumLiveData


    /**
     * Collects packet ids from two sources set up in init: the upload failure stream and the
     * message-exceed-resend stream.
     */
    internal val eventFileMessageIOFailure: SaveToListLiveData<String> by lazy(ChatViewModelEventFileMessageIOFailureLiveData)
    val eventMessageIOFailureLiveData: LiveData<List<String>> by lazy {
        eventFileMessageIOFailure
    }

    /**
     * Carries upload progress from init and download progress below 100 from downloadMessage. Both
     * are filtered to the current conversation key.
     */
    val progressLiveData: ObservableLifeCycle<FileProgress> by lazy(ProgressLiveDataFactory)
    /**
     * Receives the new phone for the current conversation from the two-argument invoke. The
     * contact callbacks also post a fresh PhoneNumber here, with jidNumber set to an empty string.
     */
    private val _eventPhoneNumberChange: EventLiveData<PhoneNumber> by lazy(ChatViewModelEventPhoneNumberChangeLiveData)
    val eventPhoneNumberChange: LiveData<PhoneNumber> by lazy {
        _eventPhoneNumberChange
    }

    /**
     * Receives the packageId of a download once its progress reaches 100 or more; see
     * downloadMessage.
     */
    val fileDownloadCompletedLiveData: ObservableLifeCycle<String> by lazy(ChatViewModelFileDownloadCompletedLiveData)

    val eventGroupChangeLiveData: SaveToListLiveData<Int> by lazy(ChatViewModelEventGroupChangeLiveData)

    // Sounds
    val voiceStickerPlayer: VoiceStickerPlayer by lazy { ChatViewModelVoiceStickerPlayer(application)() }

    /** Variable*/
    internal var isLastPage = false
    /**
     * findMessageWasReply posts the index of the replied-to message here. It is -1 when the packet
     * id is not among the loaded messages, because indexOfFirst returns -1.
     */
    val indexMessageReplyLiveData: EventLiveData<Int> by com.jalrolix.mochasdknew.ui.chat.indexMessageReplyLiveData()
    /**
     * findMessageWasReply sets this to true while a reply search runs. Both loadMore and
     * observerPage check it, so no page is requested during a search.
     */
    var isFindingReply = false
    /**
     * loadConversation fills this from conversation.draftMessage, and saveDraftMessage updates it.
     * At ON_DESTROY it is saved back through conversationHandler.saveDraftMessage.
     */
    val draftMessageLiveData: MutableLiveData<String> by lazy(ChatViewModelDraftMessageLiveData)
    /**
     * The send methods shown here add each built message to this. Paths on the main thread use
     * addData; paths in background coroutines use postData.
     */
    internal val sendMessageListLiveData: SaveToListLiveData<Message> by lazy {
        SaveToListLiveData()
    }
    val sendMessageLiveData: LiveData<List<Message>> by lazy {
        sendMessageListLiveData
    }
    val messageChangeTypeEvent: ObservableLifeCycle<Message> by com.jalrolix.mochasdknew.ui.chat.messageChangeTypeEvent()

    internal val settingHandler: SettingHandler by lazy {
        SettingHandler.getInstance(app)
    }

    /**ViewModel*/

    private val _divineMutableLiveData: EventLiveData<Resource<DivineResponse>> by lazy(ChatViewModelDivineMutableLiveData)
    /**
     * divineWithFriend re-posts a cached SUCCESS value through this instead of fetching again.
     */
    val divineResultLiveData: LiveData<Resource<DivineResponse>> by lazy {
        _divineMutableLiveData
    }
    /**
     * divineWithFriend creates this the first time it has no cached success to re-post.
     */
    private var chatUseCase: ChatUseCase? = null

    // Sticker ViewModel
    private val stickerCollectionMutableLiveData: MutableLiveData<Resource<List<Any>>> by lazy {
        MutableLiveData()
    }

    /**
     * action defaults to 0. deleteStickerCollection sets it to 2 for a temporary delete and 1
     * otherwise.
     */
    data class StickerCollectionEvent(val stickerCollection: StickerCollection, val action: Int = 0)

    /**
     * stickerManager and stickerManagerListener stay null until checkCreateStickerManager runs.
     * onCleared removes the listener only when both are set.
     */
    private var stickerManager: StickerManager? = null
    private var stickerManagerListener: StickerManagerListener? = null
    val stickerCollectionLiveData: LiveData<Resource<List<Any>>> by lazy {
        stickerCollectionMutableLiveData
    }

    /**
     * The sticker listener posts unzip progress, download failures and deletions here.
     */
    private val _stickerCollectionDownload: SaveToListLiveData<StickerCollectionEvent> by lazy(ChatViewModelStickerCollectionDownloadLiveData)
    val eventDownloadStickerCollection: LiveData<List<StickerCollectionEvent>> by lazy {
        _stickerCollectionDownload
    }

    /**
     * Posted only while a collection's progressDownload is below 100; see stickerDownloading.
     */
    private val _progressStickerDownload: MutableLiveData<StickerCollectionEvent> by lazy(ChatViewModelProgressStickerDownloadLiveData)
    val progressStickerDownload: LiveData<StickerCollectionEvent> by lazy {
        _progressStickerDownload
    }
    /**
     * handlerListener.changeMessage posts into this.
     */
    internal val _eventChangeMessageLiveData: SaveToListLiveData<EventChangeMessage> by lazy(ChatViewModelEventChangeMessageLiveData)
    val eventChangeMessageLiveData: LiveData<List<EventChangeMessage>> by lazy {
        _eventChangeMessageLiveData
    }

    /**
     * handlerListener.deleteMessage posts into this.
     */
    val eventDeleteMessageLiveData: SaveToListLiveData<Message> by lazy(ChatViewModelEventDeleteMessageLiveData)

    /**
     * handlerListener.endTimedTextMessage posts the packet id of each timed text message that has
     * ended.
     */
    val eventUpdateTimerMessageLiveData: SaveToListLiveData<String> by lazy(ChatViewModelEventUpdateTimerMessageLiveData)

    companion object {
        const val TYPING_EVENT_WHAT = 333
        // sendTyping sends at most one typing event inside any window of this many milliseconds.
        const val INTERVAL_SEND_TYPING = 5000L
    }

    /**
     * Built once, then registered in init and removed in onCleared. Because the same lazy instance
     * is used in both places, the removal matches the registration.
     */
    private val handlerListener: MessageHandlerListener by lazy {
        object : ChatViewModelMessageListener(this) {
            override fun deleteMessage(message: Message) {
                eventDeleteMessageLiveData.postData(message)
            }

            override fun changeMessage(message: EventChangeMessage) {
                _eventChangeMessageLiveData.postData(message)
            }

            override fun endTimedTextMessage(packetId: String) {
                eventUpdateTimerMessageLiveData.postData(packetId)
            }

        }
    }


    /**
     * Registered in init and removed in onCleared through the same lazy instance.
     */
    private val conversationGroupChangeListener: ConversationGroupChangeListener by lazy {
        object : ChatViewModelConversationGroupChangeListener(this) {
            fun onGroupBecomeAdmin() {
            }

            fun onChangeMyNoKeyType(type: Int) {
            }

            fun onChangeMyNoKeyInGroup(displayName: String) {
            }

            fun onChangeMyMoKeyType(type: Int) {

            }

            fun onChangeMyMoKeyInGroup(displayName: String) {

            }

            fun onChangeOnlyAdminSend(isOnlyAdminSend: Boolean) {

            }

            fun onMemberRemove(removePhones: Array<String>) {

            }


            fun onGroupRemove() {

            }

            fun onGroupBecomeMember() {

            }

            fun onMemberBecomeAdmin(phoneNumber: String) {
            }

            fun onMemberRemoveAdmin(phoneNumber: String) {
            }

            fun onMemberLeave(phoneNumber: String) {

            }

            fun onChangeGroupName(oldName: String, newName: String) {
            }

            fun onChangeGroupAvatar(newAvatar: Uri?) {

            }

            fun onGroupInvite(phones: MutableList<String>) {
            }

            fun onGroupRemoveInvite(phoneNumber: String) {
            }

            fun onGroupRefuseInvite(phoneNumber: String) {
            }

        }
    }

    /**
     * -------------------------------------------------------------------
     * MARK: what I observe
     * -------------------------------------------------------------------
     */
    private val eventPhoneChangeAction: SaveToListLiveData<PhoneNumberChangeAction> by lazy(ChatViewModelEventPhoneChangeActionLiveData)
    /**
     * Receives every PhoneNumberChangeAction that contactHandler passes to callbackPhoneChange.
     */
    val eventPhoneChangeLiveData: LiveData<List<PhoneNumberChangeAction>> by lazy {
        eventPhoneChangeAction
    }

    // call back change phone
    private val callbackPhoneChange: (PhoneNumberChangeAction) -> Unit = {
        eventPhoneChangeAction.postData(it)
    }

    // respond when page changed in recyclerview: request load more
    private val observerPage = Observer<Int> {
        // The local copy gives the null check a stable value to work on, since conversation is a
        // mutable property.
        val conversation = conversation
        // No page is loaded while no conversation is set or while a reply search is running.
        if (conversation != null && !isFindingReply) {
            viewModelScope.launch {
                observerPage(this@ChatViewModel, conversation)
            }
        }
    }
    /**
     * reportUser hands its result to reportUserResult together with this ViewModel.
     */
    val reportUserLiveData: MutableLiveData<Resource<Boolean>> by lazy(ReportUserLiveDataFactory)

    /**
     * updateInteraction writes here; loadConversation sets it each time a conversation loads.
     */
    private val _enableInteraction: EventLiveData<Boolean> by lazy(ChatViewModelEnableInteractionLiveData)
    val eventInteraction: LiveData<Boolean> by lazy {
        _enableInteraction
    }
    /**
     * Holds incoming messages that are waiting to be sent as seen. sendSeenStateListMessage fills
     * it, and sendSeenAndResetListMessage flushes it. A CopyOnWriteArrayList lets it be iterated
     * while other threads add to it.
     */
    private val listMessageSendSeenState: CopyOnWriteArrayList<Message> by com.jalrolix.mochasdknew.ui.chat.listMessageSendSeenState()
    /**
     * checkUpdateBlockState sets this only when the block state actually changes.
     */
    val blockUserLiveData: MutableLiveData<Boolean> by lazy(ChatViewModelBlockUserLiveData)

    /**
     * Mirrors the last value posted to blockUserLiveData, so checkUpdateBlockState can skip
     * repeats.
     */
    var blockUserState: Boolean = false

    /**
     * Each subscription below is handed to addDisposal. Each listener registered here has a
     * matching removal in onCleared.
     */
    init {
        // handle new message
        val disposable = messageHandler.getMessageReceiveFlowable()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Timber.d("receive Message: ${it?.content}")
                // A null item returns from the lambda, so nothing is posted.
                receiveMessages.postData(it ?: return@subscribe)
            }
        addDisposal(disposable)

        // handle sending message
        val disposableSendMessageEvent = messageHandler.getEventSendShowingConversationFlowable()
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                eventSendMessages.postData(it ?: return@subscribe)
            }
        addDisposal(disposableSendMessageEvent)

        // The filter reads this.conversation on every event, so progress that arrives before
        // loadConversation is dropped.
        val disposableUploadProgressEvent = UploadFileListenerManager.uploadObservable
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ progress ->
                val conversation = this.conversation
                if (conversation != null && progress.conversationKey == conversation.conversationKey) {
                    Timber.d("progress upload ${progress.progress}")
                    // Only uploads belonging to the current conversation reach the UI.
                    progressLiveData.postValue(progress)
                }
            }, {
                Timber.e(it)
            })

        addDisposal(disposableUploadProgressEvent)

        // catch error when a file upload or download failed
        val disposableUploadFailedEvent =
            UploadFileListenerManager.failureEventObservable.subscribe {
                eventFileMessageIOFailure.postData(it.packetId)
            }

        addDisposal(disposableUploadFailedEvent)


        // The error callback is empty, so an error in this stream ends the subscription without
        // throwing.
        val disposableMessageExceedResend = messageHandler.messageExceedResendObservable().subscribe(
            {
                eventFileMessageIOFailure.postData(it)
            }, {}
        )

        addDisposal(disposableMessageExceedResend)

        conversationHandler.addConversationChangePhoneNumberEvent(this)

        conversationHandler.addConversationChangePhoneNumberEvent(this)

        messageHandler.addMessageHandlerListener(handlerListener)

        conversationHandler.addConversationGroupChangeListener(conversationGroupChangeListener)

        // callbackPhoneChange forwards each change action into eventPhoneChangeAction.
        contactHandler.addCallbackPhoneChange(callbackPhoneChange)
        contactHandler.addContactChangeListener(this)
    }

    /**
     * respond when phone number is typing
     */
    override fun invoke(conversation: Conversation, phoneNumber: PhoneNumber, index: Int, isTyping: Boolean) {
        // Typing callback. It only reacts to the conversation this screen shows: on each start and
        // end it posts the numbers still in listPhoneTyping; an empty list ends the typing row.
        val conversationKey = conversation.conversationKey
        // Typing in any other conversation is ignored.
        if (conversationKey == this.conversation?.conversationKey) {
            val phoneList: ArrayList<PhoneNumber> = ArrayList()
            // A copy is posted, so later changes to conversation.listPhoneTyping do not alter the
            // value observers already hold.
            phoneList.addAll(conversation.listPhoneTyping)
            viewModelScope.launch(Dispatchers.Main) {
                // Setting value directly needs the main thread, hence the Dispatchers.Main launch.
                endTypingEvent.value = phoneList
            }
        }
    }


    /**
     * event call back once that conversation is changed phone number
     */
    override operator fun invoke(conversation: Conversation, phone: PhoneNumber) {
        val conversationKey = conversation.conversationKey
        val current = this.conversation
        // Changes for any other conversation, or any change before a conversation is loaded, are
        // ignored.
        if (current != null && conversationKey == current.conversationKey) {
            viewModelScope.launch {
                _eventPhoneNumberChange.postValue(phone)
            }
        }
    }

    /**
     * event call back once contact phone number changes information
     */
    override fun initListPhoneOtherSuccess() {
        // Both contact callbacks post a fresh PhoneNumber with jidNumber set to an empty string,
        // not a real participant.
        _eventPhoneNumberChange.postValue(PhoneNumber().apply {
            jidNumber = ""
        })
    }

    override fun phoneNumbersChange(phoneNumber: MutableList<PhoneNumber>) {
        _eventPhoneNumberChange.postValue(PhoneNumber().apply {
            jidNumber = ""
        })
    }


    /**
     * cancel all listener before quit the conversation
     */
    override fun onCleared() {
        // The typing callback is removed even if loadConversation never registered it.
        super.onCleared()
        conversationHandler.removeConversationChangePhoneNumberEvent(this)
        typingEventHandler.removeCallBackTyping(this)
        messageHandler.removeMessageHandlerListener(handlerListener)
        contactHandler.removeCallbackPhoneChange(callbackPhoneChange)
        stickerManagerListener?.let { stickerManager?.removeListener(it) }
        contactHandler.removeContactChangeListener(this)
        conversationHandler.removeConversationGroupChangeListener(conversationGroupChangeListener)
    }


    /**
     * get information of conversation with key
     */
    override fun loadConversation(conversationKey: String) {
        super.loadConversation(conversationKey)
        // Registration happens here, not in init, so typing events only start arriving after a
        // conversation is loaded.
        typingEventHandler.addCallBackTyping(this)
        // postValue is used because this method may be called off the main thread.
        draftMessageLiveData.postValue(conversation?.draftMessage)
        // start timed message
        conversation?.messages?.forEach { message ->
            if (message.canStartTimedMessage()) {
                // Starts the countdown only for messages whose canStartTimedMessage returns true.
                TimedMessageManager.getInstance().startCountDownMessage(message)
            }
        }
        val conversation = this.conversation
        // For a conversation of type 0, interaction depends on checkInteraction between myNumber
        // and the conversation key. Every other type, and the case of no conversation, enables
        // interaction.
        if (conversation != null && conversation.type == 0) {
            val isInteraction = MochaSDKManager.getInstance().checkInteraction(
                MochaSDKManager.getInstance().myNumber, conversationKey
            )
            updateInteraction(isInteraction)
        } else {
            updateInteraction(true)
        }
    }

    /**
     * Does nothing while no conversation is loaded.
     */
    fun showConversation() {
        conversation?.let {
            conversationHandler.setShowConversation(it)
        }
    }

    /**
     * Adds the page source each time it is called. With fewer than 20 loaded messages it first
     * loads a page off the main thread, then posts. For example, 5 loaded messages trigger a load
     * first, while 20 or more are posted as they are.
     */
    fun loadMessage() {
        messagesLoadMoreLiveData.addSource(_pageLiveData, observerPage)
        val conversation = conversation ?: return
        if (conversation.messages.size < 20) {
            viewModelScope.launch {
                withContext(appExecutors.dispatcher) {
                    loadMessagePage(this@ChatViewModel, conversation)
                }
                messagesLiveData.postValue(conversation.messages)
            }
        } else {
            messagesLiveData.postValue(conversation.messages)
        }
    }

    /**
     * send seen state to person in this conversation or update message state
     * @param listMessage: list message will send seen state or update state
     * @param isVisible: if this value is true----> can send seen
     * else if this value is false ----> can't send seen/ send when conversation is visible again
     */

    fun sendSeenStateListMessage(listMessage: List<Message>, isVisible: Boolean) {
        // Only incoming messages count here: direction 1 with readState other than 2, the value
        // this method writes when it marks a message read locally.
        Timber.e("sendSeenStateListMessage isVisible: $isVisible")
        val conversation = this.conversation ?: return
        // The "send_seen" preference defaults to true when it is unset.
        val isSendSeen =
            SharePreferenceUtil.getInstance(app).settingPreferences.getBoolean("send_seen", true)
        if (isVisible) {
            if (isSendSeen) {
                // Visible with sending enabled: every qualifying message is queued, and the queue
                // is flushed below.
                listMessage.forEach { message ->
                    if (message.direction == 1 && message.readState != 2) {
                        listMessageSendSeenState.add(message)
                    }
                }
            } else {
                // Sending disabled: messages with a read timer are still queued, and the rest are
                // only marked locally. For example, with three qualifying messages, one of which
                // has readTimeSeconds 10, one is queued and two are marked, so updateUnreadMessage
                // receives 2.
                val listMesageUpdate = ArrayList<Message>()
                listMessage.forEach { message ->
                    if (message.direction == 1 && message.readState != 2) {
                        if (message.readTimeSeconds > 0) {
                            /* this message have time to read---> must timer to send seen state back
                               add this message to list send seen back
                             */
                            listMessageSendSeenState.add(message)
                            return@forEach
                        } else {
                            /*this message don't have time to read ---> only update state in app
                              add this message to list need to update
                            */
                            message.readState = 2
                            listMesageUpdate.add(message)
                        }
                    }
                }
                if (listMesageUpdate.isNotEmpty()) {
                    // The database update and the unread-count change run off the main thread.
                    viewModelScope.launch(appExecutors.dispatcher) {
                        messageHandler.updateMessages(listMesageUpdate)
                        conversationHandler.updateUnreadMessage(
                            listMesageUpdate.size,
                            this@ChatViewModel.conversation!!
                        )
                    }

                }
            }
            // The flush also covers messages queued earlier while the screen was hidden.
            if (listMessageSendSeenState.isNotEmpty()) {
                Timber.e("sendSeenStateListMessage: ${listMessageSendSeenState.size}")
                messageHandler.sendSeenAndResetListMessage(listMessageSendSeenState, conversation)
            }
        } else {
            // Hidden with sending enabled: messages are only queued. autoSendSeenWhenVisible sends
            // them later.
            if (isSendSeen) {
                /*this case received message, we don't send seen and  don't update state*/
                listMessage.forEach { message ->
                    if (message.direction == 1 && message.readState != 2) {
                        listMessageSendSeenState.add(message)
                    }
                }
            } else {
                // Hidden with sending disabled follows the same queue-or-mark split as the visible
                // case.
                val listMesageUpdate = ArrayList<Message>()
                /*
                  update state to seen if this message haven't readtime
                * */
                listMessage.forEach { message ->
                    if (message.direction == 1 && message.readState != 2) {
                        if (message.readTimeSeconds > 0) {
                            /* this message have time to read---> must timer to send seen state back
                                         add this message to list send seen back
                                       */
                            listMessageSendSeenState.add(message)
                            return@forEach
                        } else {
                            /*this message don't have time to read ---> only update state in app
                              add this message to list need to update
                            */
                            message.readState = 2
                            listMesageUpdate.add(message)
                        }
                    }
                }

                if (listMesageUpdate.isNotEmpty()) {
                    viewModelScope.launch(appExecutors.dispatcher) {
                        messageHandler.updateMessages(listMesageUpdate)
                        conversationHandler.updateUnreadMessage(
                            listMesageUpdate.size,
                            this@ChatViewModel.conversation!!
                        )
                    }

                }
            }
        }
    }

    /**
     * Flushes messages queued while the screen was hidden. It does nothing when the queue is empty
     * or no conversation is loaded.
     */
    fun autoSendSeenWhenVisible() {
        if (conversation != null && listMessageSendSeenState.isNotEmpty()) {
            Timber.e("autoSendSeenWhenVisible: ${listMessageSendSeenState.size}")
            messageHandler.sendSeenAndResetListMessage(
                listMessageSendSeenState,
                conversation!!
            )
        }
    }

    /**
     * With isConvertTagText set, the raw text is taken from the spans; otherwise the plain text is
     * stored. Setting value requires a main-thread caller.
     */
    fun saveDraftMessage(editable: Editable, isConvertTagText: Boolean) {
        if (isConvertTagText) {
            draftMessageLiveData.value = EmotionUtil.getRawTextFromSpan(editable)
        } else {
            draftMessageLiveData.value = editable.toString()
        }
    }

    /**
     * Requests the next page, for example page 3 when getCurrentPage returns 2. observerPage then
     * reacts to the new value. A running reply search skips the request.
     */
    fun loadMore() {
        viewModelScope.launch(Dispatchers.Main) {
            if (isFindingReply) {
                return@launch
            }
            _pageLiveData.value = getCurrentPage()!! + 1
        }
    }

    fun getCurrentPage() = messageHandler.getCurrentPage()

    fun getConversationSelected() = conversationHandler.showingconversation

    fun getBackgroundConversationSelected() =
        conversationHandler.backgroundShowingConversation


    /**
     * Builds and sends the message synchronously and returns it. It returns null when no
     * conversation is loaded.
     */
    fun sendTextMessage(
        content: String,
        countEmoji: Int,
        messageWasReply: Message? = null,
        listTagPerson: ArrayList<TagMember>
    ): Message? {
        val conversation = this.conversation ?: return null
        // Resetting to 0 makes the next sendTyping call send at once, since the current time minus
        // 0 exceeds the interval.
        timeSendTyping = 0L
        val message = messageHandler.buildSendCommonMessage(conversation, 1)
        message.content = content
        // The emoji count is stored in fileSize.
        message.fileSize = countEmoji.toLong()
        val tagTextSend = TagHelper.getInstance().getTextTag(listTagPerson)
        message.tagContent = tagTextSend
        // The caller's tag list is emptied once its text has been taken.
        listTagPerson.clear()
        message.setReplyMessage(messageWasReply)
        // The message reaches the LiveData before sendMessage is called.
        sendMessageListLiveData.addData(message)
        messageHandler.sendMessage(message, conversation)
        return message

    }

    /**
     * Unlike the String overload, this builds the message on Dispatchers.IO, calls sendMessage
     * before addData, and returns nothing.
     */
    fun sendTextMessage(
        spanable: Spanned,
        countEmoji: Int,
        messageWasReply: Message? = null,
        listTagPerson: ArrayList<TagMember>
    ) {
        val conversation = this.conversation ?: return
        timeSendTyping = 0L
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                val messageText = messageHandler.buildSendCommonMessage(conversation, 1)
                messageText.content = EmotionUtil.getRawTextFromSpan(spanable)
                messageText.fileSize = countEmoji.toLong()
                messageText.tagContent = TagHelper.getInstance().getTextTag(listTagPerson)
                // The caller's tag list is cleared on the IO thread.
                listTagPerson.clear()
                messageText.setReplyMessage(messageWasReply)
                messageText
            }
            messageHandler.sendMessage(message, conversation)
            sendMessageListLiveData.addData(message)
        }
    }

    /**
     * Sends one message per phone, with the name as content and jidNumber as fileName. Every
     * message carries the same reply. An empty list sends nothing.
     */
    fun shareContact(phones: List<PhoneNumber>, messageWasReply: Message? = null) {
        viewModelScope.launch {
            val conversation = conversation ?: return@launch
            phones.forEachIndexed { _, phoneNumber ->
                val messageSend =
                    messageHandler.buildSendCommonMessage(
                        conversation, 7
                    )
                messageSend.setReplyMessage(messageWasReply)
                messageSend.content = phoneNumber.name
                messageSend.fileName = phoneNumber.jidNumber
                sendMessageListLiveData.addData(messageSend)
                messageHandler.sendMessage(messageSend, conversation)
            }
        }
    }

    /**
     * Latitude is stored as a string in filePath and longitude in directLink, with the address as
     * content.
     */
    fun sendLocation(shareLocationModel: ShareLocationModel, messageWasReply: Message? = null) {
        val conversation = this.conversation ?: return
        viewModelScope.launch {
            val messageSend =
                messageHandler.buildSendCommonMessage(
                    conversation, 6
                )
            messageSend.content = shareLocationModel.address
            messageSend.filePath = shareLocationModel.latLng.latitude.toString()
            messageSend.directLink = shareLocationModel.latLng.longitude.toString()
            messageSend.setReplyMessage(messageWasReply)
            sendMessageListLiveData.addData(messageSend)
            messageHandler.sendMessage(messageSend, conversation)
        }
    }

    /** Select Album-Gallery*/
    fun getImageGallery() {
        // Any albums already held are re-posted first, so observers see them before the background
        // reload in loadAlbums finishes.
        viewModelScope.launch {
            // viewModelScope is a CoroutineScope
            mediaAlbumLiveData.value?.let {
                _selectAlbumLiveData.value = it
            }
            val deferred = async(viewModelScope.coroutineContext + appExecutors.dispatcher) {
                // async will use main thread as default. We want it to use background thread
                loadAlbums()  // do background work
            }

            // in main
            _selectAlbumLiveData.value = deferred.await()
            Timber.d(_selectAlbumLiveData.value!!.size.toString())
        }
    }

    /**
     * send typing event to server
     * should delay to prevent send so many event to server
     */
    private var timeSendTyping: Long = 0L
    /**
     * Example of the throttle: with timeSendTyping at 10000, a call when currentTimeMillis is
     * 13000 gives a difference of 3000 and sends nothing; at 16000 the difference is 6000, so it
     * sends.
     */
    fun sendTyping() {
        if (System.currentTimeMillis() - timeSendTyping > INTERVAL_SEND_TYPING) {
            messageHandler.sendTypingEvent()
            timeSendTyping = TimerHelper.getCurrentTime()
        }
    }

    /**
     * List of upload file event
     * */

    fun sendFiles(files: List<FileMedia>, messageWasReply: Message? = null) {
        // Runs in the SDK scope, not viewModelScope, so sends are not cancelled when this
        // ViewModel is cleared. Videos go through sendVideo, pictures as images (type 2); only the
        // first file carries the reply.
        InstanceSDK.getSDKCoroutineScope().launch {
            // The reply is wrapped in a mutable Ref holder before it is passed to sendFilesBody.
            sendFilesBody(files, kotlin.jvm.internal.Ref.ObjectRef<Message?>().apply { element = messageWasReply })
        }

    }

    /**
     * sendMessageHandler.sendFile runs on Dispatchers.IO. With no conversation loaded nothing is
     * built and nothing is posted. postData is used because the coroutine is not tied to the main
     * thread.
     */
    fun sendFile(file: FileMedia, messageWasReply: Message? = null) {
        InstanceSDK.getSDKCoroutineScope().launch() {
            val messageFile = withContext(Dispatchers.IO) {
                conversation?.let { sendMessageHandler.sendFile(file, it, messageWasReply) }
            }
            messageFile?.let {
                sendMessageListLiveData.postData(messageFile)
            }
        }
    }

    /**
     * Runs on Dispatchers.IO in the SDK scope and only continues when a conversation is loaded.
     */
    internal fun sendVideo(media: FileMedia, messageWasReply: Message? = null) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val conversation = conversation ?: return@launch
            sendVideoBody(media, messageWasReply)
        }
    }

    /**
     * Update screen state
     */

    fun onScreenLifeCycleChange(event: Lifecycle.Event) {
        // Maps screen lifecycle events onto conversationHandler. Events other than the four
        // handled here are ignored.
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                conversation?.let {
                    conversationHandler.createChatScreen(it)
                }
                val showingconversation = conversationHandler.showingconversation
                if (showingconversation == null) {
                    // The showing conversation is set only when none is set yet.
                    conversationHandler.showingconversation = conversation
                }
            }
            Lifecycle.Event.ON_START -> {
                conversationHandler.showChatScreen()
                conversation?.let {
                    // Cancels the missed-call notification for this conversation each time the
                    // screen starts.
                    CallNotificationManager.getInstance(app).cancelMissCall(it)
                }
            }
            Lifecycle.Event.ON_STOP -> {
                conversationHandler.pauseChatScreen()
            }
            Lifecycle.Event.ON_DESTROY -> {
                conversation?.let {
                    // The draft is saved before destroyChatScreen runs. destroyChatScreen receives
                    // the conversation even when it is null.
                    conversationHandler.saveDraftMessage(draftMessageLiveData.value, it)
                }
                conversationHandler.destroyChatScreen(conversation)
            }
            else -> {}
        }
    }


    /**
     * Audio message
     */
    fun sendAudioRecord(filePath: String, duration: Long) {
        // Returns when no conversation is loaded. Otherwise it calls the sendAudioRecord overload
        // that takes this ViewModel, on Dispatchers.IO.
        viewModelScope.launch {
            val conversation = conversation ?: return@launch
            withContext(Dispatchers.IO) {
                sendAudioRecord(filePath, this@ChatViewModel, duration)
            }
        }
    }

    /**
     * Set by the first downloadMessage call made while a conversation is loaded, so each ViewModel
     * has at most one such subscription.
     */
    private var disposalDownloadFileMessageEvent: Disposable? = null
    fun downloadMessage(message: Message) {
        if (disposalDownloadFileMessageEvent == null && conversation != null) {
            // The conversation key is read on each event, so only downloads for the currently
            // loaded conversation pass the filter.
            val disposal = messageFileDownloadManager.downloadFileMessageEvent
                .filter { progress ->
                    progress.conversationKey == conversation?.conversationKey
                }.subscribe { progress ->
                    Timber.d("download progress ${progress.progress}")
                    // Example: progress 40 updates progressLiveData, while progress 100 reports
                    // completion through fileDownloadCompletedLiveData with the packageId.
                    if (progress.progress < 100) {
                        progressLiveData.postValue(progress)
                    } else {
                        Timber.d("download completed ${progress.packageId}")
                        fileDownloadCompletedLiveData.postValue(progress.packageId)
                    }
                }
            addDisposal(disposal)
            disposalDownloadFileMessageEvent = disposal
        }
        Timber.d("request download message")
        // downloadType is set to 1 before either download path starts.
        message.downloadType = 1
        // Message.FILE goes through saveFileMessage with a null second argument; every other type
        // goes through startDownloadMediaMessage.
        if (message.messageType == Message.FILE) {
            messageFileDownloadManager.saveFileMessage(message, null)
        } else {
            messageFileDownloadManager.startDownloadMediaMessage(message)
        }
    }

    fun deleteMessage(message: Message) {
        // Off the main thread: the delete reaches the database.
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            conversationHandler.deleteMessage(
                message
            )
        }
    }

    fun retrieveMessage(message: Message) {
        messageHandler.retrieveMessage(message)
    }

    /**
     * The flag is set on the main thread. The search runs on appExecutors.dispatcher, which posts
     * -1 when the packet id is missing, and the flag is cleared after posting.
     */
    fun findMessageWasReply(packId: String) {
        val conversation = conversation ?: return
        viewModelScope.launch {
            isFindingReply = true
            launch(appExecutors.dispatcher) {
                val index = conversation.messages.indexOfFirst { it.packetId == packId }
                indexMessageReplyLiveData.postValue(index)
                isFindingReply = false
            }
        }
    }
    /*
  * Get name by phone number*/

    fun getNameByPhone(senderNumber: String): String? {
        // Looks only in memory and returns null when the number is not found there.
        val phoneNumber = contactHandler.findPhoneNumberInMem(senderNumber)
        return phoneNumber?.showName
    }

    fun resendMessage(message: Message) {
        // A message with direction 0 is resent. Any other direction goes back through
        // downloadMessage.
        if (message.direction == 0) {
            messageHandler.resendMessage(message)
        } else {
            downloadMessage(message)
        }
    }

    /*
    * get detail information for this group
    * */
    fun requestGroupInformation() {
        // Does nothing when no conversation is loaded.
        viewModelScope.launch(appExecutors.dispatcher) {
            conversation?.let {
                conversationHandler.getInformationGroup(it)
            }
        }
    }

    /**
     * Tries findPhoneNumberByPhone first. When that returns null, it falls back to
     * getUserInformationByNumbers and takes the first element.
     */
    fun findUserByPhone(jid: String): PhoneNumber? {
        var phoneNumber = contactHandler.findPhoneNumberByPhone(jid)

        if (phoneNumber == null) {
            val listExist =
                contactHandler.getUserInformationByNumbers(listOf(jid), true)
            if (!listExist.isNullOrEmpty()) {
                val list =
                    contactHandler.getUserInformationByNumbers(listOf(jid), true)
                phoneNumber = list?.get(0)
            }
        }
        return phoneNumber
    }

    fun findUserInMem(jid: String): PhoneNumber? {
        return contactHandler.findPhoneNumberInMem(jid)
    }

    /**
     * Delegates to reactMessage with the sticker id, off the main thread in the SDK scope.
     */
    fun reactMessasge(message: Message, stickerID: Int) {
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            reactMessage(stickerID, this@ChatViewModel, message)
        }
    }

    /**
     * With no conversation loaded, recallMessage is never called, so the callback is never
     * invoked.
     */
    fun recallMessage(message: Message, callback: (Resource<Message?>) -> Unit) {
        conversation?.let {
            messageHandler.recallMessage(message, it, callback)
        }
    }

    /**
     * A cached SUCCESS is re-posted as it is. Otherwise the use case is created if needed and
     * getDivine runs off the main thread. A friend number with no match in findPhoneNumberByPhone
     * posts nothing.
     */
    fun divineWithFriend(friendNumber: String) {

        if (Resource.State.SUCCESS == _divineMutableLiveData.value?.state) {
            _divineMutableLiveData.postValue(_divineMutableLiveData.value!!)
        } else {
            if (chatUseCase == null) {
                chatUseCase = ChatUseCaseImp(app)
            }
            viewModelScope.launch(appExecutors.dispatcher) {
                val number =
                    contactHandler.findPhoneNumberByPhone(friendNumber)
                number?.let {
                    _divineMutableLiveData.postValue(chatUseCase!!.getDivine(it))
                }
            }
        }
    }

    /**
     * The last image message built by sendDivineMessage. A call with a null bitmap sends a copy of
     * it.
     */
    var messageDivine: Message? = null
    /**
     * With a bitmap, this writes a JPEG at quality 80 to a file named by the packetId and sends it
     * as an image. The ratio is width over height, so 1080 by 720 gives 1.5. With no bitmap, it
     * resends a clone of messageDivine.
     */
    fun sendDivineMessage(bitmap: Bitmap?) {
        if (bitmap != null) {
            InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                val message =
                    messageHandler.buildSendCommonMessage(
                        conversation!!,
                        2
                    )
                message.widthImage = bitmap.width
                message.heightImage = bitmap.height
                message.ratio =
                    message.widthImage.toFloat() / message.heightImage.toFloat()
                val file: File? = FileUtils.createImageFile(app, message.packetId)
                file?.let {
                    FileOutputStream(file).use { out ->
                        bitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            80, out
                        )
                    }
                    message.originPath = it.absolutePath
                    message.filePath = it.absolutePath
                    message.fileName = "divine.jpg"
                    sendMessageHandler.sendImage(message, conversation!!)
                    sendMessageListLiveData.postData(message)
                    // The bitmap is recycled after compression, so the caller cannot draw it
                    // afterwards.
                    bitmap.recycle()
                    messageDivine = message
                }
            }
        } else {

            messageDivine?.let {
                // The clone receives a fresh packet id, so it is sent as a separate message. When
                // no earlier divine message exists, nothing is sent.
                val divineCopy = it.clone() ?: return@let
                divineCopy.packetId =
                    GenPacketIDHelper.getInstance().genPacketId(
                        divineCopy.messageType.toString(), conversation!!.conversationKey
                    )
                sendMessageListLiveData.postData(divineCopy)
                messageHandler.sendMessage(divineCopy, conversation!!)
            }
        }
    }

    fun saveMessage(item: Message) {
        // Runs off the main thread.
        viewModelScope.launch(appExecutors.dispatcher) {
            messageHandler.saveMessage(item, this@ChatViewModel.conversation)
        }

    }

    fun isHasContact(): Boolean {
        // True only when listPhoneNumber is neither null nor empty.
        return !contactHandler.listPhoneNumber.isNullOrEmpty()
    }

    fun isBlockerUser(jid: String?): Boolean {
        return conversationHandler.isBlockUser(jid)
    }

    fun isBlockedUser(jid: String?): Boolean {
        return conversationHandler.isBlockedUser(jid)
    }

    /**
     * Sends a BlockContactModel with value 0. On SUCCESS the block state is set to false for this
     * jid, and every result is passed to onUnblockUserResult on the main executor.
     */
    fun unblockUser() {
        val jid = conversation?.conversationKey ?: ""
        val model =
            BlockContactModel(conversation?.getConversationName(app), jid, 0)
        conversationHandler.blockChat(model) {
            viewModelScope.launch(appExecutors.executorMain.asCoroutineDispatcher()) {
                if (it.state == Resource.State.SUCCESS) {
                    checkUpdateBlockState(jid, false)
                }
                onUnblockUserResult(it, jid)
            }
        }
    }

    /**
     * postValue inside a Dispatchers.Main launch, so callers on any thread can use this.
     */
    fun updateInteraction(enable: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            _enableInteraction.postValue(enable)
        }
    }

    /**
     * Sends a BlockContactModel with value -1 and hands the result to reportUserResult on the main
     * executor.
     */
    fun reportUser() {
        val jid = conversation?.conversationKey ?: ""
        val model =
            BlockContactModel(conversation?.getConversationName(app), jid, -1)
        conversationHandler.blockChat(model) {
            viewModelScope.launch(appExecutors.executorMain.asCoroutineDispatcher()) {
                reportUserResult(this@ChatViewModel, it)
            }
        }
    }


    fun checkUpdateBlockState(jid: String?, state: Boolean) {
        // Only the jid of the current conversation can change the block state; a null jid or a
        // missing conversation changes nothing.
        if (jid == null || this.conversation == null || jid != this.conversation!!.conversationKey) {
            return
        }
        // Emits only on a change: going from false to true posts true, and a second true posts
        // nothing. Setting value needs the main thread, which is why unblockUser calls this on the
        // main executor.
        if (blockUserState != state) {
            blockUserState = state
            blockUserLiveData.value = blockUserState
        }

    }

    /*
    * load the group detail and open the QR code invite screen
    * */
    fun openQRCodeInviteGroup(activity: Activity?, groupId: String) {
        // Fetches the group detail off the main thread. OpenQRCodeInviteGroupCallback runs only
        // when activity is not null.
        viewModelScope.launch(appExecutors.dispatcher) {
            conversationHandler.getGroupDetail(groupId) { groupDetail ->
                activity?.let { OpenQRCodeInviteGroupCallback(this@ChatViewModel, groupId, it)(groupDetail) }
            }

        }
    }

    /**
     * Requests collection 0, which loadCollectionSuccess handles together with -1.
     */
    fun fetchStickerCollection() {
        checkCreateStickerManager()
        stickerManager?.getCollectionSticker(0)
    }

    /**
     * Creates the manager and its listener once per ViewModel; later calls return at once. The
     * listener is added here and removed in onCleared.
     */
    private fun checkCreateStickerManager() {
        if (stickerManager == null) {
            stickerManagerListener = object : StickerManagerListener {
                override fun contentChange() {
                    super.contentChange()
                }

                override fun downloadStickerSuccess(stickerCollection: StickerCollection) {
                    super.downloadStickerSuccess(stickerCollection)
                }

                override fun recentStickerCollectionChange() {
                    super.recentStickerCollectionChange()
                }

                override fun loadCollectionSuccess(recyclerViewId: Int) {
                    // The list is built in order: recent, default, the emoji list, then the
                    // collections shown in chat, skipping nulls. For example, with no recent
                    // collection and three shown collections it becomes default, emoji, then the
                    // three.
                    if (recyclerViewId == -1 || recyclerViewId == 0) {
                        val recentCollection = stickerManager?.recentCollection;
                        val defaultCollection = stickerManager?.defaultCollection;
                        val itemArrayList = ArrayList<Any>()
                        if (recentCollection != null) {
                            itemArrayList.add(recentCollection)
                        }
                        if (defaultCollection != null) {
                            itemArrayList.add(defaultCollection)

                        }
                        itemArrayList.add(
                            EmojiLoaderManger.getInstance(app).listEmoji
                        )
                        val list = stickerManager?.listShowChatStickerCollection
                        if (list != null) {
                            itemArrayList.addAll(list)
                        }

                        stickerCollectionMutableLiveData.postValue(Resource.success(itemArrayList))
                    }
                }

                override fun stickerDownloading(stickerCollection: StickerCollection) {
                    // Progress events stop being posted once progressDownload reaches 100.
                    if (stickerCollection.progressDownload < 100) {
                        _progressStickerDownload.postValue(
                            StickerCollectionEvent(
                                stickerCollection
                            )
                        )
                    }
                }

                override fun unzipProgress(stickerCollection: StickerCollection, progress: Int) {
                    _stickerCollectionDownload.postData(
                        StickerCollectionEvent(
                            stickerCollection
                        )
                    )
                }

                override fun downloadStickerFail(stickerCollection: StickerCollection) {
                    _stickerCollectionDownload.postData(
                        StickerCollectionEvent(
                            stickerCollection
                        )
                    )
                }

                override fun deleteStickerCollection(
                    stickerCollection: StickerCollection,
                    isTemp: Boolean
                ) {
                    _stickerCollectionDownload.postData(
                        StickerCollectionEvent(
                            stickerCollection, if (isTemp) 2 else 1
                        )
                    )
                }

                override fun loadCollectionState(state: Int, e: java.lang.Exception?) {
                    super.loadCollectionState(state, e)
                    // State 2 posts success with the emoji list alone; any other state posts
                    // loading.
                    if (state == 2) {
                        val itemArrayList = ArrayList<Any>()
                        itemArrayList.add(
                            EmojiLoaderManger.getInstance(app).listEmoji
                        )
                        stickerCollectionMutableLiveData.postValue(Resource.success(itemArrayList))
                    } else {
                        stickerCollectionMutableLiveData.postValue(Resource.loading())
                    }
                }
            }
            stickerManager = StickerManager.getInstance().apply {
                initContext(app)
                addListener(stickerManagerListener!!)
            }

        }
    }

    /**
     * Does nothing until checkCreateStickerManager has run, because stickerManager is still null
     * before then.
     */
    fun downloadStickerCollection(stickerCollection: StickerCollection) {
        stickerManager?.downloadStickerCollection(stickerCollection)
    }

    /**
     * Creates the manager first if needed, unlike the overload above.
     */
    fun downloadStickerCollection(id: Long) {
        checkCreateStickerManager()
        stickerManager?.downloadStickerCollection(id)
    }

    /**
     * Stores the collection id as text in fileName, the sticker type in callState and the item id
     * in duration. playVoiceSticker reads fileName and duration back, after the sticker is
     * recorded as recent.
     */
    fun sendStickerMessage(sticker: Sticker) {
        val conversation = conversation ?: return
        viewModelScope.launch(appExecutors.mainDispatcher) {
            val message =
                messageHandler.buildSendCommonMessage(conversation, 16)
            message.fileName = sticker.collectionId.toString()
            message.callState = sticker.type
            message.duration = sticker.itemId.toLong()
            sendMessageListLiveData.addData(message)
            messageHandler.sendMessage(message, conversation)
            stickerManager?.insertRecentSticker(sticker);
            playVoiceSticker(message)
        }
    }

    /**
     * Plays only type-16 messages, and only when auto-play is enabled. A null fileName gives
     * collection 0. For example, fileName "12" and duration 5 play item 5 of collection 12. A
     * fileName that does not parse is caught silently.
     */
    internal fun playVoiceSticker(message: Message) {
        val settingHandler =
            SettingHandler.getInstance(app)
        val enableVoiceSticker = settingHandler.isAutoPlayVoiceSticker()
        if (16 == message.messageType && enableVoiceSticker) {
            try {
                val collectionId = message.fileName?.toLong() ?: 0L
                val itemId: Long = message.duration
                voiceStickerPlayer.playVoiceSticker(collectionId, itemId)

            } catch (_: Exception) {
            }
        }
    }

    fun setNewRecentCollection(stickerCollection: StickerCollection) {
        checkCreateStickerManager()
        // Creates the manager first, so this works before any other sticker call.
        stickerManager?.setNewRecentCollection(stickerCollection);
    }

    fun updateMessage(message: Message) {
        // Goes through MessageHandlerImp.getInstance(app) rather than the messageHandler property.
        MessageHandlerImp.getInstance(app).updateMessage(message)
    }

    fun loadPhoneNumberWhenContactAction(messageContacts: List<Message>) {
    }

    fun pinMessage(item: Message) {

    }


}
