/*
 * A singleton that holds the signed-in user's conversations and sits between the screens and the
 * message pipeline. conversationMap is the cache every lookup reads first; listConversation and
 * listGroupConversation are ordered views of it. A miss is read from the database into the map
 * through prepareConversation, and most changes are written back, many of them in
 * conversationHandlerScope. Listeners are told after memory has changed. Group actions send an
 * XMPP IQ and, on code 200, update memory, add a notify message and tell the group listeners.
 */
package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.JsonObject
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.core.listener.ConversationHandlerListener
import com.jalrolix.core.listener.HomeListGroupListener
import com.jalrolix.core.listener.RecentConversationChange
import com.jalrolix.core.model.BackgroundConversation
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.BlockPushModel
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.core.model.PendingMemberGroupResponse
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.core.xmpp.response.InviteGroupResult
import com.jalrolix.core.xmpp.response.KickGroupResult
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import com.jalrolix.core.handler.hideConversation as hideConversationPiece
import com.jalrolix.core.handler.markAsReadConversations as markAsReadConversationsPiece
import com.jalrolix.core.handler.pinListConversation as pinListConversationPiece
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.IQInfo
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the conversations in memory, writes them to the database and tells the screens about
 * changes. Many of its jobs live in the small files of this package (group REST calls, the DB
 * tails of group actions, pin, hide, mark-as-read, the type tokens); this class calls them.
 */
class ConversationHandler private constructor(val context: Context) {

    /**
     * These are resolved on first use, so creating the singleton does not open the database or
     * build the other handlers.
     */
    val mochaSDKDB: MochaSDKDB by lazy { MochaSDKDB.getInstance(context) }
    val messageHandler: MessageHandlerImp by lazy { MessageHandlerImp.getInstance(context) }
    val reengAccountHandler: ReengAccountHandler by lazy { ReengAccountHandler.getInstance(context) }
    private val contactHandler by lazy { ContactHandler.getInstance(context) }
    private val xmppManager by lazy { XMPPManager.getInstance(context) }
    private val preferences by lazy { EncryptSharePreferenceUtil.getInstance(context) }

    /**
     * SupervisorJob means one failing launch, such as a DB write that throws, does not cancel the
     * scope, so later writes still run. release() leaves the scope running.
     */
    val conversationHandlerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Conversations shown in the main list, newest first (pinned ones on top). */
    val listConversation: ArrayList<Conversation> by lazy(ListConversationFactory)
    /**
     * The group list takes every type-1 conversation that loadConversation or
     * addMessageToConversation sees, hidden ones included.
     */
    val listGroupConversation: ArrayList<Conversation> by lazy(ListGroupConversationFactory)
    /** Every conversation in memory, by conversation key. */
    val conversationMap = HashMap<String, Conversation>()

    /**
     * CopyOnWriteArrayList lets a listener add or remove itself during a notification without a
     * ConcurrentModificationException.
     */
    val conversationHandlerListeners = CopyOnWriteArrayList<ConversationHandlerListener>()
    private val conversationGroupChangeListeners = CopyOnWriteArrayList<ConversationGroupChangeListener>()
    private val contactChangeCallbacks = CopyOnWriteArrayList<() -> Unit>()
    /**
     * This starts with the callbacks the factory returns and grows through
     * addConversationChangePhoneNumberEvent.
     */
    private val conversationChangePhoneNumberEvents: MutableList<(Conversation, PhoneNumber) -> Unit> by lazy {
        CopyOnWriteArrayList(ListConversationChangePhoneNumbersFactory())
    }
    var homeListGroupListener: HomeListGroupListener? = null
    /**
     * Remembers the listener set through setConversationHandlerListener, so the next call can take
     * it out of the shared list.
     */
    private var conversationHandlerListener: ConversationHandlerListener? = null
    private var recentConversationChange: RecentConversationChange? = null

    /**
     * Accessors over the per-user list preferences.
     */
    val viettelMochaSDKConfigs by lazy { ViettelMochaSDKConfigs() }

    /**
     * Set by loadConversation. When it is still false, loadGroupConversation first loads the main
     * list.
     */
    var isLoaded = false
    /** Number of conversation pages loaded so far. */
    var currentPage = 0

    /** Unread messages of hidden conversations. */
    @get:JvmName("countUnReadMessageHideThread")
    @set:JvmName("countUnReadMessageHideThread")
    var countUnReadMessageHideThread = 0
    fun getCountUnReadMessageHideThread() = countUnReadMessageHideThread
    fun setCountUnReadMessageHideThread(count: Int) {
        countUnReadMessageHideThread = count
    }

    /** The conversation whose chat screen is open. */
    @get:JvmName("showingConversation")
    @set:JvmName("showingConversation")
    var showingconversation: Conversation? = null
    fun getShowingconversation(): Conversation? = showingconversation

    /** The conversation chosen to open next; the same slot as [showingconversation]. */
    var showConversation: Conversation?
        @JvmName("showConversation") get() = showingconversation
        /**
         * Setting goes through setShowConversation, so the conversation is also put into the map
         * when it is missing.
         */
        @JvmName("showConversation") set(value) {
            setShowConversation(value)
        }

    /** Chat screens created and not yet destroyed, by conversation key. */
    private val chatScreens = ArrayList<String>()
    /**
     * True between showChatScreen and pauseChatScreen. Together with showingconversation, it
     * decides whether an incoming message counts as unread.
     */
    private var isChatScreenVisible = false

    @get:JvmName("listOfficialAccountFromCache")
    val listOfficialAccountFromCache: ArrayList<OfficialAccount>
        get() {
            // The preference is parsed on every read, so each caller gets a fresh list whose
            // changes do not reach the stored JSON.
            val json = preferences.getString(KEY_OFFICIAL_ACCOUNT + reengAccountHandler.myNumber)
            if (json.isNullOrEmpty()) return ArrayList()
            return GsonProvider.gsonInstance.fromJson(json, OfficialAccountListToken().type)
        }
    fun getListOfficialAccountFromCache() = listOfficialAccountFromCache

    /**
     * Read from the preferences on each access. It is null when no chat is showing or no
     * background was saved for that chat.
     */
    val backgroundShowingConversation: BackgroundConversation?
        get() = getBackgroundConversation(showingconversation?.conversationKey)

    val listBlockUser: ArrayList<BlockContactModel>
        get() = getBlockUserList()

    init {
        // When a contact's number record changes, an in-memory conversation keyed by that jid
        // takes the new record and the phone-number callbacks run. Conversations that are not
        // cached are not touched.
        contactHandler.addCallbackPhoneChange { action ->
            conversationMap[action.jidNumber]?.let { conversation ->
                val phoneNumber = contactHandler.findPhoneNumberInMem(action.jidNumber)
                conversation.phoneNumber = phoneNumber
                conversationChangePhoneNumberEvents.forEach { it.invoke(conversation, phoneNumber) }
            }
        }
        // Contact names show in the conversation list, so a contact change redraws it.
        contactHandler.addContactChangeListener(object : ContactChangeListener {
            override fun initListPhoneOtherSuccess() = contactChangeCallbacks.forEach { it.invoke() }
            override fun syncContactSuccess() = contactChangeCallbacks.forEach { it.invoke() }
            override fun phoneNumbersChange(phoneNumbers: List<PhoneNumber>) =
                contactChangeCallbacks.forEach { it.invoke() }
        })
    }

    //region listeners
    fun setRecentConversationChange(listener: RecentConversationChange?) {
        recentConversationChange = listener
    }

    fun setConversationHandlerListener(listener: ConversationHandlerListener?) {
        // Replacing the listener removes the old one from the shared list first, so this setter
        // never leaves two of its listeners registered. Passing null only removes.
        conversationHandlerListener?.let { conversationHandlerListeners.remove(it) }
        conversationHandlerListener = listener
        listener?.let { addConversationChangeListener(it) }
    }

    fun addConversationChangeListener(listener: ConversationHandlerListener) {
        if (!conversationHandlerListeners.contains(listener)) conversationHandlerListeners.add(listener)
    }

    fun removeConversationChangeListener(listener: ConversationHandlerListener) {
        conversationHandlerListeners.remove(listener)
    }

    fun addConversationGroupChangeListener(listener: ConversationGroupChangeListener) {
        if (!conversationGroupChangeListeners.contains(listener)) conversationGroupChangeListeners.add(listener)
    }

    fun removeConversationGroupChangeListener(listener: ConversationGroupChangeListener) {
        conversationGroupChangeListeners.remove(listener)
    }

    fun addContactChangeCallback(callback: () -> Unit) {
        // contains compares lambdas by reference, so removal needs the same lambda instance that
        // was added.
        if (!contactChangeCallbacks.contains(callback)) contactChangeCallbacks.add(callback)
    }

    fun removeContactChangeCallback(callback: () -> Unit) {
        contactChangeCallbacks.remove(callback)
    }

    fun addConversationChangePhoneNumberEvent(callback: (Conversation, PhoneNumber) -> Unit) {
        if (!conversationChangePhoneNumberEvents.contains(callback)) conversationChangePhoneNumberEvents.add(callback)
    }

    fun removeConversationChangePhoneNumberEvent(callback: (Conversation, PhoneNumber) -> Unit) {
        conversationChangePhoneNumberEvents.remove(callback)
    }
    //endregion

    //region load
    /**
     * Loads a page of conversations from the database. [isReload] (the default) starts again from
     * the first page and replaces the list; false appends the next page. Returns what was read
     * (the whole list on a reload).
     */
    @Synchronized
    fun loadConversation(isReload: Boolean = true): List<Conversation> {
        // A reload resets paging. The DAO offset is currentPage * PAGE_SIZE, so page 2 starts at
        // row 40.
        if (isReload) currentPage = 0
        val page = ArrayList<Conversation>()
        val ids = ArrayList<Long>()
        // Only ids are read, at most PAGE_SIZE of them. use closes the cursor before each row is
        // loaded by id.
        mochaSDKDB.conversationDao().getConversations(currentPage * PAGE_SIZE).use { cursor ->
            val indexId = cursor.getColumnIndexOrThrow("id")
            while (ids.size < PAGE_SIZE && cursor.moveToNext()) ids.add(cursor.getLong(indexId))
        }
        for (id in ids) {
            val conversation = mochaSDKDB.conversationDao().getConversation(id) ?: continue
            // A conversation already in the map is reused, so screens holding it keep seeing the
            // same object. New ones are cached together with their recent messages.
            page.add(conversationMap[conversation.conversationKey] ?: prepareConversation(conversation))
        }
        if (isReload) {
            listConversation.clear()
            // The hidden unread total is rebuilt from the pages read, so after a reload it covers
            // only the hidden conversations loaded so far.
            countUnReadMessageHideThread = 0
        }
        for (conversation in page) {
            // Hidden conversations stay out of the main list and add their unread count to the
            // hidden total. A hidden group still enters the group list below.
            if (conversation.hide == 1) {
                countUnReadMessageHideThread += conversation.messageUnread
            } else if (!listConversation.contains(conversation)) {
                listConversation.add(conversation)
            }
            if (conversation.type == 1 && !listGroupConversation.contains(conversation)) {
                listGroupConversation.add(conversation)
            }
        }
        // sortByDescending is stable, so conversations with equal pin time keep the order the DAO
        // returned.
        listConversation.sortByDescending { it.getPinTime() }
        // An empty page leaves currentPage unchanged, so asking again past the end reads the same
        // offset.
        if (page.isNotEmpty()) currentPage++
        isLoaded = true
        conversationHandlerListeners.forEach { it.loadStateConversation(1) }
        recentConversationChange?.recentConversationChange()
        // A reload returns a copy of the main list. Paging returns only the new page, hidden
        // conversations included.
        return if (isReload) ArrayList(listConversation) else page
    }

    /**
     * Puts a conversation read from the database into memory with its newest messages.
     */
    private fun prepareConversation(conversation: Conversation): Conversation {
        // The page is reversed before caching. Later, addMessageToConversation appends at the end
        // and addMessagesRecentQuery inserts at the front, so the list grows at both ends.
        val messages = mochaSDKDB.messageDao().getMessageInConversation(conversation.id, PAGE_SIZE, 0)
        conversation.messages = ArrayList(messages.reversed())
        // This is the conversation's own message paging, separate from the handler's currentPage.
        conversation.currentPage = 0
        conversationMap[conversation.conversationKey] = conversation
        return conversation
    }

    /**
     * Fills the group list from memory; [isCallApi] also asks the server for the user's groups.
     */
    fun loadGroupConversation(isCallApi: Boolean) {
        if (!isLoaded) loadConversation()
        // Only joined groups are added here, while loadConversation adds type-1 conversations
        // whatever their joined state.
        conversationMap.values.filter { it.type == 1 && it.joined && !listGroupConversation.contains(it) }
            .forEach { listGroupConversation.add(it) }
        homeListGroupListener?.onListGroupLoad()
        if (!isCallApi) return
        try {
            val myNumber = reengAccountHandler.myNumber
            val token = reengAccountHandler.token
            val timeStamp = System.currentTimeMillis().toString()
            val params = ApiProvider.createBaseMapField(timeStamp, myNumber)
            params["msisdn"] = myNumber
            params["clientType"] = "Android"
            params["revision"] = "38"
            params["countryCode"] = reengAccountHandler.regionCode
            params["languageCode"] = reengAccountHandler.language
            params["timestamp"] = timeStamp
            params["security"] = EncryptData.encryptDataV2(context, myNumber + token + timeStamp, token)
            val response = ApiProvider.getInstance(context).commonApi
                .getApi(UrlConfigHelper.urlGetListGroups(), params).execute()
            // A reply without a body ends silently. The method has no callback, so failures show
            // only in the log.
            val body = response.body()?.string() ?: return
            val jsonObject = GsonProvider.parserGson.parse(body).asJsonObject
            if (jsonObject["code"]?.asInt == 200) {
                // Only a code-200 reply with an array in data is passed on to
                // loadConversationGroups.
                jsonObject["data"]?.takeIf { it.isJsonArray }?.let { loadConversationGroups(it.asJsonArray) }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Builds a group conversation from one entry of the mucroom list reply.
     */
    fun parseConversation(group: JsonObject): Conversation {
        val conversation = Conversation(1)
        // id is required: an entry without it throws on .asString. The other fields fall back to
        // null.
        conversation.conversationKey = group["id"].asString
        conversation.groupName = group["name"]?.asString
        conversation.avatar = group["avatar"]?.takeIf { !it.isJsonNull }?.asString
        // A missing joined field counts as joined, because null != 0 is true. Only an explicit 0
        // marks the group as left.
        conversation.joined = group["joined"]?.asInt != 0
        conversation.owner = group["owner"]?.takeIf { !it.isJsonNull }?.asString
        conversation.members = group["members"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapTo(ArrayList()) { it.asString }
        conversation.admins = group["admins"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapTo(ArrayList()) { it.asString }
        conversation.messages = ArrayList()
        return conversation
    }

    /**
     * A snapshot copy, so callers can iterate over it while the map changes.
     */
    fun allConversation(): List<Conversation> = ArrayList(conversationMap.values)

    /**
     * Clears memory only. The database, the preferences, the scope and the registered listeners
     * stay as they are.
     */
    fun release() {
        listConversation.clear()
        listGroupConversation.clear()
        conversationMap.clear()
        chatScreens.clear()
        showingconversation = null
        isChatScreenVisible = false
        isLoaded = false
        currentPage = 0
        countUnReadMessageHideThread = 0
    }
    //endregion

    //region find
    fun findConversationInMem(conversationKey: String): Conversation? = conversationMap[conversationKey]

    /**
     * A linear scan, since the map is keyed by conversation key rather than id.
     */
    fun findConversationInMem(id: Long): Conversation? = conversationMap.values.firstOrNull { it.id == id }

    /**
     * Looks in memory; [isFindInDB] also looks in the database and keeps what it finds.
     */
    fun findConversationByKey(conversationKey: String, isFindInDB: Boolean = false): Conversation? {
        conversationMap[conversationKey]?.let { return it }
        if (!isFindInDB) return null
        // A conversation found in the database is cached by prepareConversation, so the next
        // lookup is served from memory.
        return mochaSDKDB.conversationDao().getConversation(conversationKey)?.let { prepareConversation(it) }
    }

    fun findConversationById(id: Long): Conversation? = findConversationInMem(id)

    /**
     * Unlike findConversationById, this falls back to the database and caches what it finds.
     */
    fun getConversationById(id: Long): Conversation? =
        findConversationInMem(id) ?: mochaSDKDB.conversationDao().getConversation(id)?.let { prepareConversation(it) }

    fun getConversationByKey(conversationKey: String): Conversation? = findConversationByKey(conversationKey, true)

    /**
     * Finds the conversation or makes a new one (a group when [isGroup]). [isCreateNew] stores a
     * new one at once; otherwise it is stored with its first message.
     */
    fun findOrCreateConversationByKey(
        conversationKey: String,
        conversationName: String = "",
        isGroup: Boolean = false,
        isCreateNew: Boolean = true
    ): Conversation {
        // The database is searched too, so a stored conversation is reused rather than created a
        // second time.
        findConversationByKey(conversationKey, true)?.let { return it }
        val conversation = Conversation(if (isGroup) 1 else 0)
        conversation.conversationKey = conversationKey
        conversation.messages = ArrayList()
        if (conversationName.isNotEmpty()) conversation.groupName = conversationName
        // Only 1-1 conversations get a contact record; a group key is not a number.
        if (!isGroup) conversation.phoneNumber = contactHandler.findPhoneNumberInMem(conversationKey)
        // Without isCreateNew the conversation keeps id 0 and stays out of the map.
        // saveConversationIfNew or saveMessageAndUpdateConversation inserts it once its first
        // message is stored.
        if (isCreateNew) {
            conversation.id = mochaSDKDB.conversationDao().insert(conversation)
            conversationMap[conversationKey] = conversation
        }
        return conversation
    }

    fun findOrCreateConversationAndSavePhoneNumber(conversationKey: String, number: String): Conversation {
        val conversation = findOrCreateConversationByKey(conversationKey)
        checkAndSavePhoneNumber(conversation, number)
        return conversation
    }

    /**
     * The official account's conversation (type 2), made from the account when missing.
     */
    fun findOrCreateConversationByOfficialAccount(account: OfficialAccount, isCreateNew: Boolean): Conversation {
        // The lookup is asked not to store anything, so a new conversation still has id 0, and
        // that 0 is what the next test uses to tell new from existing.
        val conversation = findOrCreateConversationByKey(account.serviceId ?: "", account.alias ?: "", false, false)
        // An existing conversation is returned unchanged; its type and avatar are not refreshed
        // from the account.
        if (conversation.id == 0L) {
            conversation.type = 2
            conversation.avatar = account.avatar
            conversation.phoneNumber = null
            if (isCreateNew) {
                conversation.id = mochaSDKDB.conversationDao().insert(conversation)
                conversationMap[conversation.conversationKey] = conversation
            }
        }
        return conversation
    }

    /**
     * A broadcast conversation (type 3) to [members], keyed by its creation time.
     */
    fun createBroadCastConversation(members: ArrayList<PhoneNumber>, time: Long): Conversation {
        // The key is the creation time as text, so time 123 gives key "123". Members without a jid
        // are left out of the member list. The name joins show names with ", ", falling back to
        // the jid and then to an empty string.
        val conversation = Conversation(
            time.toString(), members.mapNotNullTo(ArrayList()) { it.jidNumber }, null,
            members.joinToString(", ") { it.showName ?: it.jidNumber ?: "" }, 4
        )
        conversation.messages = ArrayList()
        conversation.owner = reengAccountHandler.myNumber
        conversation.id = mochaSDKDB.conversationDao().insert(conversation)
        conversationMap[conversation.conversationKey] = conversation
        return conversation
    }

    fun checkAndSavePhoneNumber(conversation: Conversation, number: String) {
        // Only 1-1 conversations carry a phone number.
        if (conversation.type != 0) return
        // Stores the number when it is not known yet; a known one is left as it is.
        contactHandler.saveOrUpdatePhoneNumber(number)
        // A number already attached to the conversation is kept.
        if (conversation.phoneNumber == null) conversation.phoneNumber = contactHandler.findPhoneNumberInMem(number)
    }
    //endregion

    //region chat screen
    fun setShowConversation(conversation: Conversation?): Conversation? {
        showingconversation = conversation
        // putIfAbsent keeps an existing entry, so a different object with the same key does not
        // replace the cached one.
        conversation?.let { conversationMap.putIfAbsent(it.conversationKey, it) }
        return conversation
    }

    /**
     * A contact without a jid opens the conversation with the empty key.
     */
    fun setShowConversation(phoneNumber: PhoneNumber): Conversation? =
        setShowConversation(findOrCreateConversationByKey(phoneNumber.jidNumber ?: ""))

    fun setShowConversation(conversationKey: String): Conversation? =
        setShowConversation(findOrCreateConversationByKey(conversationKey))

    fun createChatScreen(conversation: Conversation) {
        // A list, not a set: opening the same conversation twice needs two destroys, and the last
        // entry is the most recently created screen.
        chatScreens.add(conversation.conversationKey)
    }

    fun showChatScreen() {
        isChatScreenVisible = true
    }

    fun pauseChatScreen() {
        isChatScreenVisible = false
    }

    fun destroyChatScreen(conversation: Conversation?) {
        conversation?.let { chatScreens.remove(it.conversationKey) }
        // Closing the showing chat, or passing null, falls back to the most recently created
        // screen still open, looked up in the map. When no screen is left, it becomes null.
        if (conversation == null || showingconversation == conversation) {
            showingconversation = chatScreens.lastOrNull()?.let { conversationMap[it] }
        }
    }

    /** The chat of [conversationKey] is open and in front. */
    fun isShowingChatScreenConversation(conversationKey: String): Boolean =
        isChatScreenVisible && showingconversation?.conversationKey == conversationKey

    /** A chat screen of [conversationKey] exists, in front or not. */
    fun isExistChatScreenWithConversation(conversationKey: String): Boolean =
        chatScreens.contains(conversationKey)

    fun saveDraftMessage(draft: String?, conversation: Conversation) {
        // An unchanged draft (both null included) returns at once, with no DB write and no redraw.
        if (conversation.draftMessage == draft) return
        conversation.draftMessage = draft
        updateConversation(conversation)
        notifyChangeLastMessage(conversation)
    }
    //endregion

    //region messages
    /**
     * Appends [message] to the conversation in memory, counts it as unread when it is incoming
     * and its chat is not in front, and moves the conversation to the top of the list.
     */
    fun addMessageToConversation(message: Message, conversation: Conversation): Conversation {
        conversation.messages.add(message)
        conversation.timeUpdate = message.time
        // A message counts as unread only when it is incoming (direction 1), not yet read, and its
        // chat is not visible in front. A chat open behind another screen still counts.
        if (message.direction == 1 && message.readState == 0
            && !isShowingChatScreenConversation(conversation.conversationKey)
        ) {
            conversation.increaseMessage()
            if (conversation.hide == 1) {
                countUnReadMessageHideThread++
                conversationHandlerListeners.forEach { it.changeUnreadMessageHideThread(countUnReadMessageHideThread) }
            }
        }
        // The conversation is put back into the map in case it was built without being stored.
        conversationMap[conversation.conversationKey] = conversation
        if (conversation.type == 1 && !listGroupConversation.contains(conversation)) listGroupConversation.add(conversation)
        // Hidden conversations keep out of the main list; only their counts change.
        if (conversation.hide == 1) return conversation
        val oldIndex = listConversation.indexOf(conversation)
        // The target index is the number of other conversations with a strictly greater pin time,
        // so this one goes above every equal one. With pin times 9, 5 and 5 and this one at 5, it
        // goes to index 1.
        val newIndex = listConversation.count { it !== conversation && it.getPinTime() > conversation.getPinTime() }
        if (oldIndex == -1) {
            listConversation.add(newIndex, conversation)
            // A conversation new to the list is inserted and announced with addConversation. A
            // known one is moved, with moveCallback getting "old,new", only when its index
            // changes, and gets changeLastMessage either way.
            conversationHandlerListeners.forEach { it.addConversation(conversation, newIndex) }
        } else {
            if (oldIndex != newIndex) {
                listConversation.removeAt(oldIndex)
                listConversation.add(newIndex, conversation)
                conversationHandlerListeners.forEach { it.moveCallback("$oldIndex,$newIndex") }
            }
            notifyChangeLastMessage(conversation)
        }
        recentConversationChange?.recentConversationChange()
        return conversation
    }

    /** Keeps the messages read from the database on the showing conversation. */
    fun addMessagesRecentQuery(page: Int, messages: List<Message>) {
        val conversation = showingconversation ?: return
        // Messages whose id is already present are skipped; the rest go in front of the current
        // ones in their given order.
        conversation.messages.addAll(0, messages.filter { m -> conversation.messages.none { it.id == m.id } })
        Timber.d("added ${messages.size} messages of page $page")
    }

    /**
     * Stores an incoming 1-1 message and its conversation, then shows a notification when the
     * chat is not in front.
     */
    @Synchronized
    fun saveMessageAndUpdateConversation(
        existThreadMessageIfOpen: Boolean,
        message: Message,
        handler: MessageHandlerImp,
        conversation: Conversation,
        needUpdateConversation: Boolean,
        packet: ReengMessagePacket
    ) {
        // A new conversation is inserted first so that the message row can carry its id.
        if (conversation.id == 0L) {
            conversation.id = mochaSDKDB.conversationDao().insert(conversation)
        } else if (needUpdateConversation || !existThreadMessageIfOpen) {
            mochaSDKDB.conversationDao().update(conversation)
        }
        message.conversationId = conversation.id
        message.id = mochaSDKDB.messageDao().insert(message)
        if (!existThreadMessageIfOpen) handler.showMessageNotification(message, conversation)
        Timber.d("saved message ${packet.packetID}")
    }

    @Synchronized
    fun handleIncomingGroupMessageInDb(
        message: Message,
        handler: MessageHandlerImp,
        existThreadMessageIfOpen: Boolean,
        conversation: Conversation
    ) {
        // A new group conversation is inserted and cached first so that the message row gets its
        // id.
        saveConversationIfNew(conversation)
        message.conversationId = conversation.id
        IncomingMessageGroupInsertAction(message, handler, existThreadMessageIfOpen, conversation).run()
        // The group row is updated only when existThreadMessageIfOpen is false, whereas the
        // official-account path below always updates it.
        if (!existThreadMessageIfOpen) mochaSDKDB.conversationDao().update(conversation)
    }

    /** An incoming survey message resets the previous one of the same survey. */
    fun handleIncomingGroupCallEvent(conversation: Conversation, handler: MessageHandlerImp, message: Message) {
        // The whole update is done by the action object on the calling thread.
        IncomingMessageGroupUpdateAction(conversation, handler, message).run()
    }

    fun handleInComingOaMessage(
        message: Message,
        handler: MessageHandlerImp,
        existThreadMessageIfOpen: Boolean,
        conversation: Conversation
    ) {
        saveConversationIfNew(conversation)
        message.conversationId = conversation.id
        IncomingOAMessageInsertAction(message, handler, existThreadMessageIfOpen, conversation).run()
        mochaSDKDB.conversationDao().update(conversation)
    }

    private fun saveConversationIfNew(conversation: Conversation) {
        if (conversation.id == 0L) {
            conversation.id = mochaSDKDB.conversationDao().insert(conversation)
            conversationMap[conversation.conversationKey] = conversation
        }
    }

    /** An official account changed its name (3), avatar (1) or both (0). */
    fun changeOAField(action: Int, conversation: Conversation) {
        // The DB write runs in the background, but listeners are told at once on the calling
        // thread, before the write finishes.
        conversationHandlerScope.launch { mochaSDKDB.conversationDao().update(conversation) }
        conversationGroupChangeListeners.forEach { it.changeFieldOA(action, conversation.conversationKey) }
    }

    fun deleteMessage(message: Message) {
        // Only memory is searched, by the message's conversation id. Without a cached
        // conversation, only the message itself is deleted through the message handler.
        val conversation = findConversationInMem(message.conversationId)
        if (conversation == null) {
            messageHandler.deleteMessage(message)
            return
        }
        deleteMessageFromConversation(conversation, this, message)
    }

    /**
     * [total] messages of [conversation] were marked as seen.
     */
    fun updateUnreadMessage(total: Int, conversation: Conversation) {
        // Nothing happens for a non-positive total or a conversation with no unread messages.
        if (total <= 0 || conversation.messageUnread == 0) return
        // The amount is capped at the unread count: marking 5 read out of 3 unread leaves 0, never
        // a negative count.
        val read = minOf(total, conversation.messageUnread)
        conversation.messageUnread -= read
        if (conversation.hide == 1) {
            countUnReadMessageHideThread = maxOf(0, countUnReadMessageHideThread - read)
            conversationHandlerListeners.forEach { it.changeUnreadMessageHideThread(countUnReadMessageHideThread) }
        }
        mochaSDKDB.conversationDao().updateUnreadConversation(conversation.messageUnread, conversation.id)
        notifyUnreadMessageChange(conversation)
        // The total is recomputed from the database, which by then holds the row just written on
        // this thread.
        getTotalUnreadMessage()
    }

    fun updateConversation(conversation: Conversation) {
        // Fire-and-forget: the caller goes on before the row is written, and writes launched close
        // together run on the IO pool with no order between them.
        conversationHandlerScope.launch { mochaSDKDB.conversationDao().update(conversation) }
    }

    /** Stores the read state of the messages marked read in memory. */
    fun saveMarkAsReadMessages(messages: List<Message>, conversation: Conversation) {
        if (messages.isEmpty()) return
        // Read state 1 is written for all the given ids in one statement; the conversation-level
        // part is left to the package function.
        mochaSDKDB.messageDao().updateReadStateByIds(1, messages.map { it.id })
        markAsReadConversationsPiece(messages, conversation)
    }

    /** Marks one conversation read; [type] 1 comes from the group list. */
    /** Marks [conversations] read here; nothing is sent. */
    fun markAsReadConversations(conversations: List<Conversation>) {
        markAsReadConversationsPiece(conversations)
    }

    fun markAsReadConversations(conversation: Conversation, type: Int) {
        Timber.d("markAsReadConversations from tab $type")
        // Runs in the scope, so the call returns before the conversation is marked.
        conversationHandlerScope.launch { markAsReadConversationsPiece(listOf(conversation)) }
    }

    fun setReadAll(): Boolean {
        // Memory is cleared first, then both tables in one transaction, so a failure does not
        // leave one table cleared and the other not.
        conversationMap.values.forEach { it.messageUnread = 0 }
        countUnReadMessageHideThread = 0
        mochaSDKDB.runInTransaction {
            mochaSDKDB.conversationDao().setReadAll()
            mochaSDKDB.messageDao().setReadAll()
        }
        // Only conversations in the main list get a redraw callback; hidden ones were zeroed as
        // well but are not announced.
        conversationHandlerListeners.forEach { listener ->
            listConversation.forEach { listener.changeUnreadMessage(it) }
        }
        getTotalUnreadMessage()
        return true
    }

    /**
     * Sums the unread counts in the database and hands the total to the host app.
     */
    fun getTotalUnreadMessage() {
        conversationHandlerScope.launch {
            val total = mochaSDKDB.conversationDao().getTotalUnreadMessage()
            // The count is read on an IO thread and delivered on the main thread.
            withContext(Dispatchers.Main) { getTotalUnreadMessageSuspend(total) }
        }
    }
    //endregion

    //region notify
    fun notifyAddSendMessage(conversationKey: String) {
        conversationHandlerListeners.forEach { it.addSendMessage(conversationKey) }
    }

    fun notifyChangeLastMessage(conversation: Conversation) {
        conversationHandlerListeners.forEach { it.changeLastMessage(conversation) }
    }

    fun notifyUnreadMessageChange(conversation: Conversation) {
        conversationHandlerListeners.forEach { it.changeUnreadMessage(conversation) }
    }

    /** [type] 1 removes it from the main list only (hidden), other values delete it. */
    fun notifyDeleteConversation(conversation: Conversation, type: Int = 0) {
        conversationHandlerListeners.forEach { listener ->
            listener.delete(conversation)
            if (type == 0) listener.deleteConversationByNotification(conversation.id)
        }
        recentConversationChange?.recentConversationChange()
    }

    private fun notifyGroupChange(conversation: Conversation, action: Int, data: Any? = null) {
        conversationGroupChangeListeners.forEach { it.onConversationGroupChange(conversation, action, data) }
    }
    //endregion

    //region delete, hide, pin
    /**
     * [type]: 1 from the group list, 2 from the main list; both delete the conversation and its
     * messages.
     */
    fun deleteConversation(conversation: Conversation, type: Int) {
        Timber.d("deleteConversation from tab $type")
        // type only reaches the log; both tabs delete the same way.
        deleteConversations(listOf(conversation))
    }

    fun deleteConversations(conversations: List<Conversation>) {
        // The rows go first: a listener that looks a conversation up (the notifications, by id)
        // would otherwise read it back from the database into memory.
        mochaSDKDB.runInTransaction {
            // Messages are deleted by conversation key and conversations by id, inside one
            // transaction.
            mochaSDKDB.messageDao().deleteByConversationKey(conversations.map { it.conversationKey })
            mochaSDKDB.conversationDao().deleteConversations(conversations.map { it.id })
        }
        conversations.forEach { conversation ->
            listConversation.remove(conversation)
            listGroupConversation.remove(conversation)
            conversationMap.remove(conversation.conversationKey)
            // Timed-message countdowns of the conversation are stopped, so none fires for a
            // deleted thread.
            TimedMessageManager.getInstance().stopCountDownWhenDeleteThread(conversation.conversationKey)
            // A hidden conversation's unread count leaves the hidden total. Every deletion reaches
            // the database total recomputed below.
            if (conversation.hide == 1) countUnReadMessageHideThread -= conversation.messageUnread
            notifyDeleteConversation(conversation)
        }
        getTotalUnreadMessage()
    }

    /** Hides the conversations of the comma-separated [conversationKeys]. */
    fun hideConversation(conversationKeys: String?) {
        hideConversationPiece(conversationKeys)
    }

    /** Pins [pinConversations] on top of the [keyTab] list. */
    fun pinListConversation(pinConversations: List<Conversation>, keyTab: String) {
        pinListConversationPiece(pinConversations, keyTab)
    }

    fun showAgainConversation(conversation: Conversation) {
        conversation.hide = 0
        // Its unread messages now belong to the main list, so they leave the hidden total, which
        // is floored at 0.
        countUnReadMessageHideThread = maxOf(0, countUnReadMessageHideThread - conversation.messageUnread)
        if (!listConversation.contains(conversation)) {
            // The conversation is placed below every one with a higher pin time, or the same pin
            // time and a later change. An exact tie on both puts it above.
            val index = listConversation.count {
                it.getPinTime() > conversation.getPinTime() || (it.getPinTime() == conversation.getPinTime()
                        && it.getLastChangeThread() > conversation.getLastChangeThread())
            }
            listConversation.add(index, conversation)
            conversationHandlerListeners.forEach { it.addConversation(conversation, index) }
        }
        updateConversation(conversation)
    }

    /** A forgotten PIN: every hidden conversation is shown again. */
    fun resetPinConversation() {
        // Only conversations in memory are shown again; stored rows that are not cached keep their
        // hidden flag.
        conversationMap.values.filter { it.hide == 1 }.forEach { showAgainConversation(it) }
    }

    /** Pinning [pinConversations] stays within [MAX_PIN] pinned conversations. */
    fun countPinConversation(pinConversations: List<Conversation>): Boolean {
        // Only the main list's pins are counted, and selected conversations that are already
        // pinned do not count twice. For example, 3 pinned plus a selection of 2 unpinned and 1
        // pinned gives 5, which is allowed.
        val pinned = listConversation.count { it.getPinTime() > 0L }
        val adding = pinConversations.count { it.getPinTime() <= 0L }
        return pinned + adding <= MAX_PIN
    }

    fun unPinConversations(conversations: List<Conversation>, keyTab: String) {
        for (conversation in conversations) {
            // Conversations not pinned in this tab are skipped.
            if (conversation.getPinTime(keyTab) <= 0L) continue
            conversation.setPinTime(keyTab, 0L)
            val from = listConversation.indexOf(conversation)
            if (from >= 0) {
                listConversation.removeAt(from)
                // The new index is counted after removal: every conversation still pinned in this
                // tab, or changed more recently, stays above it. Two pinned and one newer unpinned
                // give index 3.
                val to = listConversation.count {
                    it.getPinTime(keyTab) > 0L || it.getLastChangeThread() > conversation.getLastChangeThread()
                }
                listConversation.add(to, conversation)
                conversationHandlerListeners.forEach { listener ->
                    listener.changePinConversation(conversation, false)
                    listener.moveCallback("$from,$to")
                }
            }
            // The group list hears only about groups, and the row is written even when the
            // conversation was not in the main list.
            homeListGroupListener?.takeIf { conversation.type == 1 }?.changePinConversation(conversation, false)
            updateConversation(conversation)
        }
    }
    //endregion

    //region block
    fun isBlockUser(conversationKey: String?): Boolean = getBlockUserList().any { it.msisdn == conversationKey }

    /**
     * Reads the list that saveBlockerUser writes, the peers who blocked the user, whereas
     * isBlockUser reads the user's own block list.
     */
    fun isBlockedUser(jid: String?): Boolean = getBlockedUserList().any { it.msisdn == jid }

    fun isBlockPushChat(conversationKey: String?): Boolean = getBlockPushList().any { it.msisdn == conversationKey }

    fun saveBlockUser(model: BlockContactModel) {
        val list = getBlockUserList()
        // Any entry for the same number is replaced, so saving twice still leaves one entry.
        list.removeAll { it.msisdn == model.msisdn }
        list.add(model)
        viettelMochaSDKConfigs.listBlockedUsers = GsonProvider.gsonInstance.toJson(list, SaveBlockUserTmpType().type)
        conversationHandlerListeners.forEach { it.updateBlockState(model, true) }
    }

    fun removeBlockUser(msisdn: String?) {
        val list = getBlockUserList()
        val removed = list.filter { it.msisdn == msisdn }
        list.removeAll(removed)
        viettelMochaSDKConfigs.listBlockedUsers = GsonProvider.gsonInstance.toJson(list, RemoveBlockUserListType().type)
        // Each removed entry is announced. An unknown number changes nothing, but the list is
        // still written back.
        removed.forEach { model: BlockContactModel -> conversationHandlerListeners.forEach { it.updateBlockState(model, false) } }
    }

    /** [jid] blocked ([isBlock]) or unblocked the user. */
    fun saveBlockerUser(jid: String?, model: BlockContactModel, isBlock: Boolean) {
        val list = getBlockedUserList()
        list.removeAll { it.msisdn == jid }
        // Any old entry for jid is dropped, and the model is added back only when blocking.
        if (isBlock) list.add(model)
        viettelMochaSDKConfigs.listBeBlockUsers = GsonProvider.gsonInstance.toJson(
            list, if (isBlock) SaveBlockerUserTmpType().type else RemoveBlockerUserListType().type
        )
        conversationHandlerListeners.forEach { it.updateBlockerState(model, isBlock) }
    }

    fun saveBlockPushChat(model: BlockPushModel) {
        val list = getBlockPushList()
        list.removeAll { it.msisdn == model.msisdn }
        list.add(model)
        viettelMochaSDKConfigs.blockPushChatList = GsonProvider.gsonInstance.toJson(list, SaveBlockPushChatTmpType().type)
        conversationHandlerListeners.forEach { it.changeOnOffNotify(model.msisdn) }
    }

    fun removeBlockPushChat(conversationKey: String?) {
        val list = getBlockPushList()
        list.removeAll { it.msisdn == conversationKey }
        viettelMochaSDKConfigs.blockPushChatList = GsonProvider.gsonInstance.toJson(list, RemoveBlockPushChatListType().type)
        // Listeners are told even when no entry matched.
        conversationHandlerListeners.forEach { it.changeOnOffNotify(conversationKey) }
    }

    /** Blocks or unblocks a user on the server (block/setBlockChat). */
    fun blockChat(model: BlockContactModel, callback: (Resource<Boolean>) -> Unit) {
        conversationHandlerScope.launch {
            // The model is sent as a one-element JSON array, the form the blocklist field carries.
            postBlockList(UrlConfigHelper.urlBlockChat(), GsonProvider.gsonInstance.toJson(listOf(model)), callback)
        }
    }

    /** Turns a conversation's notifications off or on on the server (block/setBlockPush). */
    fun blockPush(model: BlockPushModel, callback: (Resource<Boolean>) -> Unit) {
        conversationHandlerScope.launch {
            postBlockList(UrlConfigHelper.urlBlockPush(), GsonProvider.gsonInstance.toJson(listOf(model)), callback)
        }
    }

    private fun postBlockList(url: String, blockList: String, callback: (Resource<Boolean>) -> Unit) {
        try {
            callback(Resource.loading())
            val msisdn = reengAccountHandler.myNumber
            val token = reengAccountHandler.token
            val timeStamp = System.currentTimeMillis().toString()
            val params = ApiProvider.createBaseMapField(timeStamp, msisdn)
            params["msisdn"] = msisdn
            params["clientType"] = "Android"
            params["blocklist"] = blockList
            params["revision"] = "38"
            params["countryCode"] = reengAccountHandler.regionCode
            params["languageCode"] = reengAccountHandler.language
            params["timestamp"] = timeStamp
            // The blocklist JSON is part of the signed text, so the field and the signed text must
            // come from the same string.
            params["security"] = EncryptData.encryptDataV2(context, msisdn + blockList + token + timeStamp, token)
            val response = ApiProvider.getInstance(context).commonApi.postApi(url, params).execute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                // A 2xx reply still fails unless its JSON code is 200; the error then carries
                // desc, which may be null.
                if (jsonObject["code"]?.asInt == 200) callback(Resource.success(true))
                else callback(Resource.error(jsonObject["desc"]?.asString))
            } else {
                callback(Resource.error(response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Timber.e(e)
            callback(Resource.error(e))
        }
    }
    //endregion

    //region background, official accounts
    fun getBackgroundConversation(conversationKey: String?): BackgroundConversation? =
        conversationKey?.let { getBackgroundConversationMap()[it] }

    fun saveBackgroundConversation(background: BackgroundConversation) {
        val map = getBackgroundConversationMap()
        // A background without a key is stored under the empty key.
        map[background.conversationKey ?: ""] = background
        // The key is the constant followed by the user's number, so every account keeps its own
        // map.
        preferences.putString(
            KEY_BACKGROUND + reengAccountHandler.myNumber,
            GsonProvider.gsonInstance.toJson(map, SaveBackgroundConversationMapType().type)
        )
    }

    private fun getBackgroundConversationMap(): HashMap<String, BackgroundConversation> {
        val json = preferences.getString(KEY_BACKGROUND + reengAccountHandler.myNumber)
        if (json.isNullOrEmpty()) return HashMap()
        return GsonProvider.gsonInstance.fromJson(json, BackgroundConversationMapToken().type)
    }

    fun saveListOfficialAccount(list: ArrayList<OfficialAccount>) {
        preferences.putString(
            KEY_OFFICIAL_ACCOUNT + reengAccountHandler.myNumber,
            GsonProvider.gsonInstance.toJson(list, OfficialAccountListToken().type)
        )
    }

    fun getListOfficialAccount(callback: (Resource<ArrayList<OfficialAccount>>) -> Unit) {
        fetchListOfficialAccount(conversationHandlerScope, this, callback)
    }
    //endregion

    //region group REST
    fun getGroupDetail(groupId: String, callback: (Resource<GroupDetail>) -> Unit) {
        // The REST calls in this region hand the scope and this handler to package functions,
        // which report through the callback.
        fetchGroupDetail(conversationHandlerScope, this, groupId, callback)
    }

    fun joinGroup(groupId: String, callback: (Resource<Int>) -> Unit) {
        // This call resolves to the package function with the arguments in the other order, not
        // back to this method.
        joinGroup(callback, groupId)
    }

    fun getListPendingMemberGroup(groupId: String, callback: (Resource<PendingMemberGroupResponse>) -> Unit) {
        fetchListPendingMemberGroup(conversationHandlerScope, this, groupId, callback)
    }

    fun setActionGroup(conversation: Conversation?, member: String, action: Int, callback: (Resource<Int>) -> Unit) {
        conversationHandlerScope.launch { requestSetActionGroup(conversation, member, action, callback) }
    }

    fun setGroupPermission(groupId: String, permissions: String, callback: (Resource<Int>) -> Unit) {
        conversationHandlerScope.launch { requestSetGroupPermission(groupId, permissions, callback) }
    }

    /** Turns the group's invite link on (1) or off (0) (invite-group/setLinkState). */
    fun setLinkState(groupId: String, state: Int, callback: (Resource<Int>) -> Unit) {
        conversationHandlerScope.launch {
            try {
                callback(Resource.loading())
                val msisdn = reengAccountHandler.myNumber
                val token = reengAccountHandler.token
                val timeStamp = System.currentTimeMillis().toString()
                val params = ApiProvider.createBaseMapField(timeStamp, msisdn)
                params["msisdn"] = msisdn
                params["groupId"] = groupId
                // The state goes out as text, and on success the same value comes back, so the
                // caller gets 1 or 0.
                params["state"] = state.toString()
                params["clientType"] = "Android"
                params["revision"] = "38"
                params["countryCode"] = reengAccountHandler.regionCode
                params["languageCode"] = reengAccountHandler.language
                params["timestamp"] = timeStamp
                // The signed text covers number, groupId, token and timestamp; state is not part
                // of it.
                params["security"] = EncryptData.encryptDataV2(context, msisdn + groupId + token + timeStamp, token)
                val response = ApiProvider.getInstance(context).commonApi
                    .postApi(UrlConfigHelper.urlSetLinkState(), params).execute()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val jsonObject = GsonProvider.parserGson.parse(body.string()).asJsonObject
                    if (jsonObject["code"]?.asInt == 200) callback(Resource.success(state))
                    else callback(Resource.error(jsonObject["desc"]?.asString))
                } else {
                    callback(Resource.error(response.errorBody()?.string()))
                }
            } catch (e: Exception) {
                Timber.e(e)
                callback(Resource.error(e))
            }
        }
    }

    /**
     * Reads the group's name, avatar and members from the server and stores them.
     */
    fun getInformationGroup(conversation: Conversation) {
        fetchGroupDetail(conversationHandlerScope, this, conversation.conversationKey) { resource ->
            val detail = resource.value ?: return@fetchGroupDetail
            if (resource.state != Resource.State.SUCCESS) return@fetchGroupDetail
            conversation.groupName = detail.subject
            conversation.avatar = detail.avatarPath
            // The first owner entry becomes the owner, and all owner entries become the admins.
            conversation.owner = detail.owner?.firstOrNull()?.msisdn
            conversation.members = detail.member?.mapNotNullTo(ArrayList()) { it.msisdn }
            conversation.admins = detail.owner?.mapNotNullTo(ArrayList()) { it.msisdn }
            // Cleared here and on every membership change in this class.
            conversation.countedMember = false
            // Only a stored conversation is written; an unsaved one changes in memory only.
            if (conversation.id != 0L) mochaSDKDB.conversationDao().update(conversation)
            notifyGroupChange(conversation, 0)
        }
    }
    //endregion

    //region group IQ
    private fun <T : IQGroupResult> sendIQGroup(result: T, groupId: String?, action: String, vararg elements: Pair<String, String?>): T {
        val iq = IQInfo(IQ_GROUP)
        iq.type = IQ.Type.SET
        // The IQ is addressed to the group's room on the chat host. A null group id leaves it
        // without an address.
        if (groupId != null) iq.to = "$groupId@muc.${MochaSDKManager.getInstance().host}"
        iq.addElements("action", action)
        // Pairs whose value is null are left out, so an element such as a missing jid is simply
        // not sent.
        elements.forEach { (key, value) -> if (value != null) iq.addElements(key, value) }
        // The call blocks for the reply. The result code is 200 for an IQ result, the reply's
        // error code for an error, and -1 when there is no reply, no error code or an exception.
        result.code = try {
            val response = xmppManager.sendPacketThenWaitingResponse(iq)
            when {
                response == null -> -1
                response.type == IQ.Type.RESULT -> 200
                else -> response.error?.code ?: -1
            }
        } catch (e: Exception) {
            Timber.e(e)
            -1
        }
        return result
    }

    private fun groupNotifyMessage(conversation: Conversation, callState: Int, content: String?): Message {
        // The message is sent by the user, stamped with the SDK clock and already read, so
        // addMessageToConversation adds it without touching the unread count.
        val message = Message(reengAccountHandler.myNumber, conversation.conversationKey, TimerHelper.getCurrentTime(), "")
        message.messageType = Message.NOTIFY
        message.callState = callState
        message.content = content
        message.conversationId = conversation.id
        message.readState = 1
        addMessageToConversation(message, conversation)
        return message
    }

    /** Creates a group with [members]; on success the conversation is stored and opened. */
    fun sendIQCreateGroup(name: String, members: MutableList<String>): IQGroupResult {
        // The group id is the user's number followed by the current time; number 0912 at time 1000
        // gives "09121000".
        val groupId = reengAccountHandler.myNumber + TimerHelper.getCurrentTime()
        val result = sendIQGroup(IQGroupResult(), groupId, "create", "name" to name, "members" to members.joinToString(","))
        if (result.code == 200) {
            // Built and inserted only after a 200, so a failed create leaves nothing in memory or
            // the database.
            val conversation = Conversation(groupId, members, arrayListOf(reengAccountHandler.myNumber), name)
            conversation.messages = ArrayList()
            conversation.owner = reengAccountHandler.myNumber
            conversation.role = 0
            conversation.id = mochaSDKDB.conversationDao().insert(conversation)
            conversationMap[groupId] = conversation
            result.conversation = conversation
            // The notify message (state 6, content the name) is saved in the background after the
            // result has been returned.
            conversationHandlerScope.launch { saveCreateGroupMessage(groupNotifyMessage(conversation, 6, name), conversation) }
        }
        return result
    }

    fun sendIQInvite(users: ArrayList<String>, conversation: Conversation): IQGroupResult {
        val result = sendIQGroup(InviteGroupResult(), conversation.conversationKey, "invite", "members" to users.joinToString(","))
        if (result.code == 200) {
            // Members are added locally right away, without waiting for the invite message to be
            // saved.
            users.forEach { conversation.addMember(it) }
            conversation.countedMember = false
            updateConversation(conversation)
            conversationHandlerScope.launch {
                sendInviteMessage(groupNotifyMessage(conversation, 11, GsonProvider.gsonInstance.toJson(users)), conversation)
            }
            notifyGroupChange(conversation, 4, users)
        }
        return result
    }

    fun kickMember(conversation: Conversation, member: PhoneNumber): KickGroupResult {
        val result = sendIQGroup(KickGroupResult(), conversation.conversationKey, "kick", "members" to member.jidNumber)
        if (result.code == 200) {
            conversation.members?.remove(member.jidNumber)
            conversation.admins?.remove(member.jidNumber)
            conversation.countedMember = false
            updateConversation(conversation)
            // This resolves to the two-argument package function, which is called directly rather
            // than launched in the scope as the invite and rename messages are.
            kickMember(groupNotifyMessage(conversation, 5, GsonProvider.gsonInstance.toJson(listOf(member.jidNumber))), conversation)
            notifyGroupChange(conversation, 5, member)
        }
        return result
    }

    /** Makes [jid] an admin ([isAdmin]) or a plain member again. */
    fun makeAdmin(conversation: Conversation, jid: String, isAdmin: Boolean): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, if (isAdmin) "make_admin" else "remove_admin", "member" to jid)
        if (result.code == 200) {
            if (isAdmin) conversation.addAdmin(jid) else conversation.admins?.remove(jid)
            updateConversation(conversation)
            // The one-argument package function takes the notify message: state 4 when granting
            // admin, 7 when removing it.
            makeAdmin(groupNotifyMessage(conversation, if (isAdmin) 4 else 7, jid))
            notifyGroupChange(conversation, if (isAdmin) 4 else 7, jid)
        }
        return result
    }

    /** The user makes themself an admin ([isAdmin]) or steps down to member. */
    fun makeAsAdmin(conversation: Conversation, isAdmin: Boolean): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, if (isAdmin) "make_admin" else "remove_admin", "member" to reengAccountHandler.myNumber)
        if (result.code == 200) {
            // role 1 when the user becomes admin, 2 when stepping down.
            conversation.role = if (isAdmin) 1 else 2
            if (isAdmin) conversation.addAdmin(reengAccountHandler.myNumber) else conversation.admins?.remove(reengAccountHandler.myNumber)
            updateConversation(conversation)
            makeAsAdmin(groupNotifyMessage(conversation, if (isAdmin) 20 else 21, reengAccountHandler.myNumber))
            notifyGroupChange(conversation, if (isAdmin) 20 else 21)
        }
        return result
    }

    fun leaveGroup(conversation: Conversation): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, "leave")
        if (result.code == 200) {
            conversation.joined = false
            conversation.members?.remove(reengAccountHandler.myNumber)
            updateConversation(conversation)
            leaveGroup(groupNotifyMessage(conversation, 2, null))
            // A group the user left drops out of the group list but stays in the map and the main
            // list.
            listGroupConversation.remove(conversation)
            notifyGroupChange(conversation, 2)
        }
        return result
    }

    fun changeNameGroup(conversation: Conversation, name: String): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, "rename", "name" to name)
        if (result.code == 200) {
            val oldName = conversation.groupName
            conversation.groupName = name
            updateConversation(conversation)
            conversationHandlerScope.launch { sendInviteMessage(groupNotifyMessage(conversation, 3, name), conversation) }
            // Listeners get the old name, while the notify message carries the new one.
            notifyGroupChange(conversation, 3, oldName)
        }
        return result
    }

    /** Private (1) or public (0) group. */
    fun changePrivateGroup(conversation: Conversation, privateThread: Int): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, "set_private", "state" to privateThread.toString())
        if (result.code == 200) {
            conversation.privateThread = privateThread
            updateConversation(conversation)
            conversationHandlerScope.launch {
                sendInviteMessage(groupNotifyMessage(conversation, if (privateThread == 1) 9 else 10, null), conversation)
            }
            // The screens read 8 as "private state changed" (9 tells them the user left the group).
            notifyGroupChange(conversation, 8)
        }
        return result
    }

    /**
     * Uploads the group avatar, then ([isNotify]) tells the members about it.
     */
    fun changeAvatarGroup(path: String, conversation: Conversation, isNotify: Boolean, progress: (Int) -> Unit): IQGroupResult {
        val result = IQGroupResult()
        val response = FileUploadHandlerImp.getInstance(context).uploadAvatarGroup(conversation.conversationKey, path, progress)
        // A failed upload stops here with the server's errorCode, or -1 when there is no reply,
        // and nothing is changed.
        if (response == null || response.errorCode != 200) {
            result.code = response?.errorCode ?: -1
            return result
        }
        // The upload reply's date is stored as the avatar version and, when notifying, sent as the
        // avatar element.
        conversation.verifyAvatarGroup = response.date
        updateConversation(conversation)
        if (isNotify) {
            // sendIQGroup sets the code on this same result object, so its return value is not
            // needed.
            sendIQGroup(result, conversation.conversationKey, "change_avatar", "avatar" to response.date)
            if (result.code == 200) {
                conversationHandlerScope.launch { sendInviteMessage(groupNotifyMessage(conversation, 8, null), conversation) }
            }
        } else {
            // Without notification, the upload alone counts as success.
            result.code = 200
        }
        // Listeners hear about the avatar even when the IQ fails after a successful upload.
        notifyGroupChange(conversation, 1)
        return result
    }

    /** The owner dissolves the group. */
    fun deleteGroup(conversation: Conversation): IQGroupResult {
        val result = sendIQGroup(IQGroupResult(), conversation.conversationKey, "dissolve")
        if (result.code == 200) {
            conversation.joined = false
            updateConversation(conversation)
            // The notify message uses state 15, while the listeners below get 12.
            conversationHandlerScope.launch { processDissolveGroupConversation(groupNotifyMessage(conversation, 15, null), conversation) }
            listGroupConversation.remove(conversation)
            notifyGroupChange(conversation, 12)
        }
        return result
    }

    /**
     * A group event from the server: the conversation is created when new, changed, and gets a
     * notify message.
     */
    fun handleConfigGroup(packet: ReengMessagePacket) {
        val groupId = packet.from.split("@")[0]
        val sender = packet.sender ?: ""
        // saveGroupNotifyMessage receives the flag and the conversation slot as holders rather
        // than copies.
        val isNeedFetchInformation = Ref.BooleanRef()
        val conversation = Ref.ObjectRef<Conversation?>()
        conversation.element = findConversationByKey(groupId, true)
        // A group unknown to memory and the database is built here, unsaved, and marked through
        // isNeedFetchInformation.
        if (conversation.element == null) {
            isNeedFetchInformation.element = true
            conversation.element = Conversation(1).apply {
                conversationKey = groupId
                messages = ArrayList()
            }
        }
        val group = conversation.element!!
        val oldUnread = group.messageUnread
        val myNumber = reengAccountHandler.myNumber
        val body = packet.body
        // A packet with no subType, or with one not listed below, ends here before anything is
        // stored.
        val subType = packet.subType?.toString() ?: return
        // invite gives 0 when the user is among the invited and 11 otherwise. The admin changes
        // give 20 or 21 when they concern the user, and 4 or 7 otherwise; the other events map to
        // fixed states.
        val callState = when (subType) {
            "invite" -> { body?.split(",")?.forEach { member: String -> group.addMember(member) }; if (body?.split(",")?.contains(myNumber) == true) 0 else 11 }
            "join" -> { group.addMember(sender); 14 }
            "leave" -> { group.members?.remove(sender); 2 }
            "rename" -> { group.groupName = body; 3 }
            "kick" -> {
                // The kick body is a comma list. The user's own number in it marks the group as
                // left.
                val kicked: List<String> = body?.split(",") ?: emptyList()
                group.members?.removeAll(kicked)
                if (kicked.contains(myNumber)) group.joined = false
                5
            }
            "make_admin" -> { group.addAdmin(body); if (body == myNumber) 20 else 4 }
            "remove_admin" -> { group.admins?.remove(body); if (body == myNumber) 21 else 7 }
            "change_avatar" -> { group.verifyAvatarGroup = body; 8 }
            "set_private" -> { group.privateThread = if (body == "1") 1 else 0; if (body == "1") 9 else 10 }
            "dissolve" -> { group.joined = false; 15 }
            "create" -> 6
            else -> return
        }
        // The packet time is used when positive, otherwise the SDK clock; the packet id becomes
        // the message's id string.
        val messageNotify = Message(sender, groupId, packet.timeSend.takeIf { it > 0 } ?: TimerHelper.getCurrentTime(), packet.packetID ?: "")
        messageNotify.messageType = Message.NOTIFY
        messageNotify.callState = callState
        messageNotify.direction = 1
        // The message is already read when the group's chat is in front, so
        // addMessageToConversation does not count it.
        messageNotify.readState = if (isShowingChatScreenConversation(groupId)) 1 else 0
        // For kick and invite, the comma list is stored as a JSON array: "a,b" becomes ["a","b"].
        messageNotify.content = if (callState == 5 || callState == 11) GsonProvider.gsonInstance.toJson(body?.split(",")) else body
        group.countedMember = false
        // Memory and the list listeners are updated first; the DB save and the new-message notice
        // follow in the scope.
        addMessageToConversation(messageNotify, group)
        conversationHandlerScope.launch {
            saveGroupNotifyMessage(isNeedFetchInformation, conversation, messageNotify)
            messageHandler.notifyNewMessage(messageNotify, group, false)
            // As for messages: the host's total follows once the conversation is saved.
            if (oldUnread != group.messageUnread) getTotalUnreadMessage()
        }
        // The group listeners get the raw body, not the JSON form.
        notifyGroupChange(group, callState, body)
    }
    //endregion

    //region e2e
    /** E2E chat is on at the server and the peer has a pre key. */
    fun checkEnableE2E(conversationKey: String): Boolean =
        ConfigHandler.getInstance(context).e2eConfigChat == 1 &&
                !contactHandler.findPhoneNumberInMem(conversationKey).preKey.isNullOrEmpty()

    /** The user has not turned E2E off for this peer. */
    fun checkE2EConfig(conversationKey: String): Boolean = !getListOffE2E().contains(conversationKey)

    /**
     * Turns E2E on or off for a 1-1 conversation and tells the peer.
     */
    fun setupE2EConfig(conversation: Conversation, enable: Boolean): Boolean {
        // Groups and the other conversation types are refused.
        if (conversation.type != 0) return false
        // The peer is told first; then the local flag and the opt-out list change, and the row is
        // written in the background.
        messageHandler.sendMessageEnableEncrypt(conversation, if (enable) 1 else 0)
        conversation.groupClass = if (enable) 2 else 0
        if (enable) removePhoneNumberToListOffE2E(conversation.conversationKey)
        else addPhoneNumberToListOffE2E(conversation.conversationKey)
        updateConversation(conversation)
        return true
    }

    fun addPhoneNumberToListOffE2E(number: String) {
        val list = getListOffE2E()
        // A number already present is not added again, and nothing is written when the list does
        // not change.
        if (list.contains(number)) return
        list.add(number)
        preferences.putString(KEY_LIST_OFF_E2E + reengAccountHandler.myNumber, GsonProvider.gsonInstance.toJson(list))
    }

    fun removePhoneNumberToListOffE2E(number: String) {
        val list = getListOffE2E()
        // remove returns false for an unknown number, and then nothing is written.
        if (!list.remove(number)) return
        preferences.putString(KEY_LIST_OFF_E2E + reengAccountHandler.myNumber, GsonProvider.gsonInstance.toJson(list))
    }

    private fun getListOffE2E(): ArrayList<String> {
        val json = preferences.getString(KEY_LIST_OFF_E2E + reengAccountHandler.myNumber)
        if (json.isNullOrEmpty()) return ArrayList()
        return GsonProvider.gsonInstance.fromJson(json, RemovePhoneNumberToListOffE2ETmpType().type)
    }
    //endregion

    //region backup
    /** Every conversation in the database, for the backup file. */
    fun getListConversationBackup(): List<Conversation> {
        val list = ArrayList<Conversation>()
        // The cursor supplies only ids. Each conversation is then read in full with its backup
        // messages, and all of them are held in memory at once.
        mochaSDKDB.conversationDao().getConversationBackup().use { cursor ->
            val indexId = cursor.getColumnIndexOrThrow("id")
            while (cursor.moveToNext()) {
                mochaSDKDB.conversationDao().getConversation(cursor.getLong(indexId))?.let {
                    it.messages = ArrayList(mochaSDKDB.messageDao().getMessageBackup(it.conversationKey))
                    list.add(it)
                }
            }
        }
        return list
    }

    /**
     * Stores a conversation read from a backup, merging with an existing one of the same key.
     */
    fun insertRestoredConversation(conversation: Conversation): Conversation {
        val existing = mochaSDKDB.conversationDao().getConversation(conversation.conversationKey)
        // When a row with the same key exists, that stored conversation is returned as it is, and
        // the restored fields are not written.
        if (existing != null) return existing
        conversation.id = mochaSDKDB.conversationDao().insert(conversation)
        return conversation
    }
    //endregion

    /**
     * Per-user lists kept in the encrypted preferences, as JSON arrays.
     */
    inner class ViettelMochaSDKConfigs {
        /**
         * Each accessor reads or writes the preference under the constant key plus the current
         * user's number, so another account sees its own lists. A missing value reads as an empty
         * string.
         */
        var blockPushChatList: String
            get() = preferences.getString(KEY_BLOCK_PUSH + reengAccountHandler.myNumber) ?: ""
            set(value) = preferences.putString(KEY_BLOCK_PUSH + reengAccountHandler.myNumber, value)
        var listBlockedUsers: String
            get() = preferences.getString(KEY_BLOCKED_USER + reengAccountHandler.myNumber) ?: ""
            set(value) = preferences.putString(KEY_BLOCKED_USER + reengAccountHandler.myNumber, value)
        var listBeBlockUsers: String
            get() = preferences.getString(KEY_BLOCKER_USER + reengAccountHandler.myNumber) ?: ""
            set(value) = preferences.putString(KEY_BLOCKER_USER + reengAccountHandler.myNumber, value)
    }

    companion object {
        /**
         * Conversations per page in loadConversation, and messages cached per conversation on
         * first load.
         */
        private const val PAGE_SIZE = 20
        /**
         * The limit that countPinConversation enforces.
         */
        private const val MAX_PIN = 5
        private const val IQ_GROUP = "reeng:iq:group"
        private const val KEY_BLOCK_PUSH = "ms_list_block_push_chat_key"
        private const val KEY_BLOCKED_USER = "ms_list_blocked_user_key"
        private const val KEY_BLOCKER_USER = "ms_list_blocker_user_key"
        private const val KEY_BACKGROUND = "ms_background_conversation_key"
        private const val KEY_OFFICIAL_ACCOUNT = "ms_list_official_account_key"
        private const val KEY_LIST_OFF_E2E = "ms_list_off_e2e_key"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ConversationHandler? = null

        @JvmStatic
        fun getInstance(context: Context): ConversationHandler =
            instance ?: synchronized(this) {
                // Double-checked creation keeps one handler per process, built on the application
                // context.
                instance ?: ConversationHandler(context.applicationContext).also { instance = it }
            }
    }
}
