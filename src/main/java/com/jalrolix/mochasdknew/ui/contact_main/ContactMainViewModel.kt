/*
 * Provides the contacts screen with its data through LiveData: the contact list (local or from the
 * server), further server pages, recent call history, and the lookup that decides which number to
 * open a conversation with. The ViewModel registers itself with the contact and message handlers
 * in init and removes itself in onCleared, so handler callbacks refresh the LiveData while the
 * screen lives. Blocking work runs on appExecutors.dispatcher or Dispatchers.IO. Results are set
 * with value after withContext returns to the main thread, or with postValue when set from a
 * background coroutine.
 */
package com.jalrolix.mochasdknew.ui.contact_main

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.handler.contact.ContactRemoteSource
import com.jalrolix.core.handler.contact.ContactRemoteSourceImp
import com.jalrolix.core.listener.CallHistoryListener
import com.jalrolix.core.model.CallHistory
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.MochaSDKManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactMainViewModel(application: Application) : BaseAppViewModel(application), ContactChangeListener, CallHistoryListener{

    /**
     * Each handler is resolved through its getInstance on first use, so none is created until a
     * method or init touches it.
     */
    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(app.applicationContext)
    }
    private val contactHandler: ContactHandler by lazy {
        ContactHandler.getInstance(app.applicationContext)
    }
    private val messageHandler: MessageHandlerImp by lazy {
        MessageHandlerImp.getInstance(application)
    }
    private val contactRemoteSource: ContactRemoteSource by lazy {
        ContactRemoteSourceImp(application)
    }
    /**
     * Only this class writes the list; observers read it through the read-only contactLiveData.
     */
    private val _contactLiveData: MutableLiveData<ArrayList<PhoneNumber>> by lazy {
        MutableLiveData<ArrayList<PhoneNumber>>()
    }
    val startConversationLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val contactLiveData: LiveData<ArrayList<PhoneNumber>> by lazy {
        _contactLiveData
    }

    val loadMoreDataLiveData: MutableLiveData<List<PhoneNumber>> by lazy {
        MutableLiveData()
    }

    val historyCallLiveData: MutableLiveData<List<CallHistory>> by lazy {
        MutableLiveData()
    }

    /**
     * Receives the outcome of getUserInfo; observers see it through phoneNumberAction.
     */
    private val openConversation: MutableLiveData<Resource<PhoneNumber>> by lazy {
        MutableLiveData<Resource<PhoneNumber>>()
    }

    val phoneNumberAction: LiveData<Resource<PhoneNumber>> by lazy {
        openConversation
    }

    /**
     * Registration here pairs with removal in onCleared; without that removal the handlers would
     * keep calling into a cleared ViewModel.
     */
    init {
        contactHandler.addContactChangeListener(this)
        messageHandler.addCallHistoryListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        contactHandler.removeContactChangeListener(this)
        messageHandler.removeCallHistoryListener(this)
    }

    fun startConversation(phoneNumber: PhoneNumber) {
        val jidNumber = phoneNumber.jidNumber
        val reengAccount = reengAccountHandler.reengAccount
        // The user's own number has no conversation to open
        if (jidNumber == reengAccount!!.number) {
            startConversationLiveData.value = null
            return
        }
        // setShowConversation finishes on the background dispatcher before the jid is emitted, so
        // observers act only after the handler state is set.
        viewModelScope.launch {
            withContext(appExecutors.dispatcher) {
                conversationHandler.setShowConversation(phoneNumber)
            }
            startConversationLiveData.value = phoneNumber.jidNumber!!
        }
    }

    fun loadPhoneNumber() {
        viewModelScope.launch {
            // The isUseContact flag chooses the source: the handler's local list, or the server
            // with a null result turned into an empty list.
            if (MochaSDKManager.getInstance().isUseContact) {
                val listPhoneNumber = contactHandler.listPhoneNumber
                // An empty or null local list posts nothing, so a list already shown is not
                // cleared.
                if (listPhoneNumber != null && listPhoneNumber.isNotEmpty()) {
                    _contactLiveData.postValue(contactHandler.listPhoneNumber)
                }
            } else {
                _contactLiveData.value = withContext(appExecutors.dispatcher) {
                    contactRemoteSource.getContactFromServer()?.value ?: arrayListOf()
                }
            }
        }
    }

    fun loadMore(page: Int) {
        viewModelScope.launch {
            // The page's value can be null and is emitted as is.
            loadMoreDataLiveData.value = withContext(appExecutors.dispatcher) {
                contactRemoteSource.getContactFromServer(page).value
            }
        }
    }

    fun loadCallHistory() {
        viewModelScope.launch {
            // The inner launch runs on the background dispatcher, which is why postValue is used
            // instead of value.
            launch(appExecutors.dispatcher) {
                // 20 is passed to getCallHistory, and the whole returned list replaces the
                // previous one.
                historyCallLiveData.postValue(messageHandler.getCallHistory(20))
            }
        }
    }

    /**
     * Both contact callbacks repost the handler's current full list rather than a change set.
     */
    override fun initListPhoneOtherSuccess() {
        _contactLiveData.postValue(contactHandler.listPhoneNumber)
    }

    override fun getAllInformationSuccess() {
        _contactLiveData.postValue(contactHandler.listPhoneNumber)
    }

    /**
     * Any history change or new entry reloads the whole history instead of patching it.
     */
    override fun onCallHistoryChange(callHistory: CallHistory, childHistory: CallHistory) {
        super.onCallHistoryChange(callHistory, childHistory)
        loadCallHistory()
    }

    override fun onNewCallHistory(callHistory: CallHistory) {
        super.onNewCallHistory(callHistory)
        loadCallHistory()
    }

    /**
     * Looks up one number. If no user is found, a number that PhoneNumberHelper accepts becomes
     * PhoneNumber(jidNumber) and any other becomes an empty PhoneNumber(), both as success. If
     * users are found, the first is used. A thrown exception becomes Resource.error.
     */
    fun getUserInfo(jidNumber: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val list =
                    contactHandler.getUserInformationByNumbers(arrayListOf(jidNumber))
                if (list.isNullOrEmpty()) {
                    if (
                        PhoneNumberHelper.getInstant().isValidPhoneNumber(jidNumber)
                    ) {
                        openConversation.postValue(
                            Resource.success(PhoneNumber(jidNumber))
                        )
                    } else {
                        openConversation.postValue(
                            Resource.success(
                                PhoneNumber()
                            )
                        )
                    }
                } else {
                    openConversation.postValue(Resource.success(list[0]))
                }
            } catch (e: Exception) {
                openConversation.postValue(Resource.error(e))
            }
        }
    }
}
