/*
 * Backs the contact screens: it chooses which in-memory phone list to show, runs local or remote
 * searches, and publishes results and one-off outcomes through LiveData. The class registers
 * itself as a contact change listener when created, so handler callbacks repost the current list
 * or search; onCleared removes that registration. actionContactFragment, set through setAction,
 * selects the list that loading, searching and the listener callbacks all read. loadPhoneAddGroup
 * fills conversation and listJoined and flags the matching PhoneNumber objects; onCleared clears
 * those flags. Group invites, broadcast creation and official-account loading and opening run on
 * background dispatchers and report back through their own LiveData.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.handler.contact.ContactRemoteSource
import com.jalrolix.core.handler.contact.ContactRemoteSourceImp
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.search.SearchHandler
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.TimerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactViewModel(app: Application) : BaseAppViewModel(app), ContactChangeListener {

    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(app.applicationContext)
    }
    private val _contactLiveData: MutableLiveData<ArrayList<PhoneNumber>> by lazy {
        MutableLiveData()
    }
    private val _contactSelectLiveData: MutableLiveData<ArrayList<PhoneNumber>> by lazy {
        MutableLiveData()
    }

    val contactLiveData: LiveData<ArrayList<PhoneNumber>> by lazy {
        _contactLiveData
    }

    val contactSelectLiveData: LiveData<ArrayList<PhoneNumber>> by lazy {
        _contactSelectLiveData
    }

    val startConversationLiveData: MutableLiveData<String> by lazy {
        MutableLiveData()
    }
    val addMemberResultLiveData: MutableLiveData<IQGroupResult> by lazy {
        MutableLiveData()
    }

    private val mapPhoneNumberRecentSearch: HashMap<String, List<PhoneNumber>> by lazy {
        HashMap()
    }
    private val contactHandler: ContactHandler by lazy {
        ContactHandler.getInstance(app.applicationContext)
    }
    private val contactRemoteSource: ContactRemoteSource by lazy {
        ContactRemoteSourceImp(app)
    }
    private val _eventConfirmAction: EventLiveData<Any> by lazy {
        EventLiveData()
    }
    val eventConfirmAction: LiveData<Any> by lazy {
        _eventConfirmAction
    }
    private val searchHandler: SearchHandler by lazy {
        SearchHandler(app)
    }

    /**
     * Registered here and removed in onCleared; until then contact changes from ContactHandler
     * call initListPhoneOtherSuccess and getAllInformationSuccess.
     */
    init {
        contactHandler.addContactChangeListener(this)
    }
    val needRequestPermission: MutableLiveData<Boolean> by lazy {
        MutableLiveData()
    }

    /**
     * Assigned by loadPhoneAddGroup, to null when the key matches no conversation; resetListJoined
     * only acts when it is non-null.
     */
    var conversation: Conversation? = null

    /**
     * Created on the first matching loadPhoneAddGroup call and holds numbers already in the group;
     * markJoined adds nothing while it is null.
     */
    var listJoined: ArrayList<PhoneNumber>? = null

    /**
     * Clears the joined and disabled flags on the PhoneNumber objects that loadPhoneAddGroup marked. This runs
     * on the SDK scope because viewModelScope is already cancelled once onCleared is called.
     */
    override fun onCleared() {
        super.onCleared()
        contactHandler.removeContactChangeListener(this)
        mapPhoneNumberRecentSearch.clear()
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            listJoined?.forEach {
                it.isJoined = false
                it.isDisable = false
            }
        }
    }

    /**
     * The search currently running; each new search cancels it so an older result cannot overwrite
     * a newer one.
     */
    private var jobSearchContact: Job? = null

    /**
     * Set by setAction before loading or searching; 2 and 3 select the Mocha-user list, any other
     * value the full phone list.
     */
    private var actionContactFragment: Int = 0
    val dataOfficialAccountLiveData: MutableLiveData<ArrayList<OfficialAccount>> by lazy {
        MutableLiveData()
    }

    /**
     * For example, action 2 returns listNumberUseMocha and action 0 returns listPhoneNumber;
     * either may be null.
     */
    private fun phoneNumbersForAction() = when (actionContactFragment) {
        2, 3 -> contactHandler.listNumberUseMocha
        else -> contactHandler.listPhoneNumber
    }

    /**
     * Does nothing observable when contacts are not in use.
     */
    fun loadPhoneNumber() {
        if (MochaSDKManager.getInstance().isUseContact) {
            val phoneNumbers = phoneNumbersForAction()
            viewModelScope.launch {
                // A null list is not posted but still requests permission; an empty list is posted
                // and also requests permission.
                if (phoneNumbers != null) {
                    _contactLiveData.postValue(phoneNumbers)
                }
                if (phoneNumbers.isNullOrEmpty()) {
                    viewModelScope.launch(Dispatchers.Main) {
                        needRequestPermission.postValue(true)
                    }
                }
            }
        }else{
            viewModelScope.launch {
            }
        }
    }

    fun loadPhoneAddGroup(conversationKey: String) {
        viewModelScope.launch {
            // With no Mocha users it stops here, leaving conversation and listJoined as they were
            // and posting nothing.
            if (contactHandler.listNumberUseMocha.isNullOrEmpty())
                return@launch
            launch(Dispatchers.IO) {
                // When no conversation matches the key, the also block is skipped and neither
                // LiveData is posted.
                conversation = conversationHandler.findConversationByKey(conversationKey)?.also {
                    if (listJoined == null) {
                        listJoined = ArrayList()
                    }
                    // Own number first, then the owner if different, members and admins;
                    // markJoined de-duplicates by jidNumber, so a number that is both member and
                    // admin is listed once.
                    markJoined(reengAccountHandler.myNumber)
                    val owner = it.owner
                    if (owner != null && owner != reengAccountHandler.myNumber) {
                        markJoined(owner)
                    }

                    // Members and admins are appended as found, skipping numbers already in
                    // listJoined.
                    it.members?.forEach { number -> markJoined(number) }

                    it.admins?.forEach { number -> markJoined(number) }

                    // The full Mocha list goes to contactLiveData and the already-joined subset to
                    // contactSelectLiveData, both marked disabled through their flags.
                    _contactLiveData.postValue(contactHandler.listNumberUseMocha)
                    _contactSelectLiveData.postValue(listJoined)
                }
            }
        }
    }

    /**
     * Marks the number's in-memory PhoneNumber as joined and disabled, and adds it to listJoined
     * unless that number is already there.
     */
    private fun markJoined(number: String) {
        // The flags are set on the object held by ContactHandler, so they stay set on that shared
        // object until onCleared resets them.
        val phone = contactHandler.findPhoneNumberInMem(number)
        phone.isJoined = true
        phone.isDisable = true
        if (listJoined?.none { it.jidNumber == phone.jidNumber } == true) listJoined?.add(phone)
    }

    fun resetListJoined() {
        if (conversation != null) {
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            }
        }
    }

    /**
     * Choosing one's own number posts null instead of opening a chat; the !! throws if no account
     * is loaded.
     */
    fun startConversation(phoneNumber: PhoneNumber) {
        val number = phoneNumber.jidNumber
        val currentAccount = reengAccountHandler.reengAccount!!
        if (number == currentAccount.number) {
            startConversationLiveData.value = null
            return
        }
        viewModelScope.launch {
            // setShowConversation runs off the main thread; the jid is posted afterwards on the
            // launch dispatcher through value.
            withContext(Dispatchers.Default) {
                conversationHandler.setShowConversation(phoneNumber)
            }
            startConversationLiveData.value = phoneNumber.jidNumber!!
        }
    }

    fun cancelSearch() {
        jobSearchContact?.cancel()
    }

    private var currentSearch: String? = null

    /**
     * The contact branch filters the selected local list; the other branch queries the remote
     * source.
     */
    fun search(content: String) {
        if (MochaSDKManager.getInstance().isUseContact) {
            val selectMocha = phoneNumbersForAction()
            jobSearchContact?.cancel()
            // An empty query restores the whole list at once, after the running search has already
            // been cancelled.
            if (TextUtils.isEmpty(content)) {
                _contactLiveData.value = selectMocha
            } else {
                // Typing "an" then "ann" cancels the first job, and isActive stops a cancelled job
                // from posting, so only the "ann" result reaches observers.
                jobSearchContact = viewModelScope.launch(appExecutors.dispatcher) {
                    if (selectMocha != null) {
                        val result = searchHandler.searchContact(
                            content,
                            selectMocha,
                            true
                        )
                        if (isActive) _contactLiveData.postValue(result)
                    }
                }
            }
        } else {
            // Remote search skips a repeated query unless its search was cancelled. It re-assigns
            // the current value so observers are still notified.
            if (content != currentSearch || jobSearchContact?.isCancelled == true) {
                currentSearch = content
                jobSearchContact?.cancel()
                jobSearchContact = viewModelScope.launch {
                    _contactLiveData.value = withContext(appExecutors.dispatcher) {
                        // A null remote result becomes an empty list, so observers get a list
                        // rather than null.
                        contactRemoteSource.searchContact(content).value ?: arrayListOf()
                    }
                }
            } else {
                _contactLiveData.value = _contactLiveData.value
            }
        }
    }

    fun searchPhone() {
    }

    /**
     * loadPhoneNumber, search and the listener callbacks read this value, so it should be set
     * before they run.
     */
    fun setAction(actionContactFragment: Int) {
        this.actionContactFragment = actionContactFragment
    }

    /**
     * Runs on the SDK scope, so the invite is still sent after the ViewModel is cleared.
     */
    fun addMemberToGroup(phones: List<PhoneNumber>, conversationKey: String) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            // An unknown key ends quietly with no result posted to addMemberResultLiveData.
            val conversation = conversationHandler.findConversationByKey(conversationKey) ?: return@launch

            val users = ArrayList<String>()
            phones.forEach {
                // Throws if any selected PhoneNumber has no jidNumber, and then nothing is sent.
                users.add(it.jidNumber!!)
            }
            addMemberResultLiveData.postValue(
                conversationHandler.sendIQInvite(
                    users,
                    conversation
                )
            )
        }
    }

    /**
     * currentSearch is set only by the remote branch of search. While contacts are in use it stays
     * null, so the list for the current action is posted.
     */
    override fun initListPhoneOtherSuccess() {
        if (currentSearch.isNullOrEmpty()) {
            _contactLiveData.postValue(phoneNumbersForAction())
        } else {
            search(currentSearch!!)
        }
    }

    /**
     * With a search text set, it reposts the current value so observers redraw from data refreshed
     * in place.
     */
    override fun getAllInformationSuccess() {
        if (currentSearch.isNullOrEmpty()) {
            _contactLiveData.postValue(phoneNumbersForAction())
        } else {
            _contactLiveData.postValue(contactLiveData.value)
        }
    }

    /**
     * Posts whatever createBroadCastConversation returns, stamped with TimerHelper.currentTime, to
     * eventConfirmAction.
     */
    fun createBroadcastConversation(members: ArrayList<PhoneNumber>) {
        viewModelScope.launch(appExecutors.dispatcher) {
            _eventConfirmAction.postValue(
                conversationHandler.createBroadCastConversation(
                    members, TimerHelper.currentTime
                )
            )
        }
    }

    fun loadOfficialAccount() {
        // The cached list is shown first, so offline users still see the accounts last fetched.
        dataOfficialAccountLiveData.value = conversationHandler.getListOfficialAccountFromCache()
        val networkHelper = NetworkStateHelper.getInstance(app)
        if (!networkHelper.isConnectedNetwork) {
            return
        }
        // Each callback state is moved to the main dispatcher before LiveData is touched through
        // value.
        viewModelScope.launch(appExecutors.dispatcher) {
            conversationHandler.getListOfficialAccount {
                when (it.state) {
                    Resource.State.LOADING -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            isShowProcessing().value = true
                        }
                    }
                    Resource.State.SUCCESS -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            isShowProcessing().value = false
                            dataOfficialAccountLiveData.value = it.value
                        }
                    }
                    Resource.State.ERROR -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            isShowProcessing().value = false
                            // An error clears the list to empty and shows the throwable's message,
                            // or an empty string when it has none.
                            errorContent.value = it.throwable?.message ?: ""
                            dataOfficialAccountLiveData.value = arrayListOf()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * A null account is ignored.
     */
    fun openOfficialAccount(activity: Activity?, account: OfficialAccount?) {
        if (account == null) {
            return
        }
        viewModelScope.launch(appExecutors.dispatcher) {
            // The conversation is found or created on the background dispatcher, even if it is
            // never shown.
            val conversation =
                conversationHandler.findOrCreateConversationByOfficialAccount(account, true)
            viewModelScope.launch(appExecutors.mainDispatcher) {
                // Only MainChatActivity opens the chat fragment; for any other activity, or null,
                // nothing is shown.
                when (activity) {
                    is MainChatActivity -> {
                       conversationHandler.setShowConversation(conversation)
                        activity.showChatFragment(
                            ChatFragment.newInstance(account.serviceId),
                            true,
                            false
                        )
                    }
                }
            }
        }
    }
}
