/*
 * Holds state and event streams shared by the chat screens: clicked or selected messages,
 * conversations and contacts, plus LiveData events for menus, sending, sharing, logout and
 * phone-number changes. Conversation lookups by key run in coroutines off the main thread and hand
 * their result back through postValue. The constructor subscribes to the XMPP error stream and,
 * when contacts are enabled, registers a phone-change callback with the contact handler. onCleared
 * undoes both, so observers stop receiving errors and phone changes once the view model is gone.
 * Methods that assign `.value` directly must be called on the main thread.
 */
package com.jalrolix.mochasdknew.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.ShareLocationModel
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.ObservableLifeCycle
import com.jalrolix.mochasdknew.util.SaveToListLiveData
import com.jalrolix.mochasdknew.util.TimerHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.XMPPError

class MainViewModel(app: Application) : BaseAppViewModel(app) {

    private val clickSendMessage = MutableLiveData<String>()
    private val menuConversationEventLiveData by lazy { EventLiveData<Int>() }
    internal val eventShowConversation by lazy { EventLiveData<Conversation>() }
    private val openConversation by lazy { EventLiveData<Conversation>() }
    /**
     * Exposes the same object as `openConversation`, typed as read-only LiveData so observers
     * cannot emit into it.
     */
    val openConversationLiveData: LiveData<Conversation> by lazy { openConversation }
    val openEventShowConversationLiveData: LiveData<Conversation>
        get() {
            return eventShowConversation
        }
    /**
     * Assigned eagerly, so reading this property at construction already creates the lazy event
     * holder above.
     */
    val eventMenuConversationLiveData: LiveData<Int> = menuConversationEventLiveData
    internal var longClickMessage: Message? = null
    private var messageImageClick: Message? = null
    internal val conversationHandler by lazy { ConversationHandler.getInstance(app) }
    val shareContactLiveData by lazy { ObservableLifeCycle<List<PhoneNumber>>() }
    private val _eventLocation by lazy { EventLiveData<ShareLocationModel>() }
    val shareLocationLiveData: LiveData<ShareLocationModel> by lazy { _eventLocation }
    private val _eventLogout by lazy { EventLiveData<XMPPError>() }
    val eventLogoutLiveData: LiveData<XMPPError> by lazy { _eventLogout }
    val eventActionMenu by lazy { EventLiveData<Int>() }
    /**
     * Kept in a field so that the same lambda reference is passed to both `addCallbackPhoneChange`
     * and `removeCallbackPhoneChange`. It reads `eventPhoneChangeAction` only when invoked, so
     * that lazy holder is created on the first phone change, not here.
     */
    private val callbackPhoneChange: ((PhoneNumberChangeAction) -> Unit) = {
        eventPhoneChangeAction.postData(it)
    }
    private val eventPhoneChangeAction by lazy {
        SaveToListLiveData<PhoneNumberChangeAction>()
    }
    val eventPhoneChangeLiveData by lazy {
        eventPhoneChangeAction as LiveData<List<PhoneNumberChangeAction>>
    }

    fun getLongClickMessage(): Message? {
        return longClickMessage
    }

    fun setLongClickMessage(longClickMessage: Message?) {
        this.longClickMessage = longClickMessage
    }

    fun getMessageImageClick(): Message? {
        return messageImageClick
    }

    fun setMessageImageClick(messageImageClick: Message?) {
        this.messageImageClick = messageImageClick
    }

    internal var listContactSelect: List<PhoneNumber>? = null
    /**
     * Starts at -1 before any image index has been stored.
     */
    var indexMessageImageClick = -1
    private val errorXMPPDisposable: Disposable

    init {
        // The subscription is kept so onCleared can dispose it.
        errorXMPPDisposable = XMPPManager.getInstance(app)
            .errorXMPPObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                _eventLogout.value = it
            }
        if (MochaSDKManager.getInstance().isUseContact) {
            ContactHandler.getInstance(app).addCallbackPhoneChange(callbackPhoneChange)
        }
    }

    fun getListContactSelect(): List<PhoneNumber>? {
        return listContactSelect
    }

    fun setListContactSelect(listContactSelect: List<PhoneNumber>?) {
        this.listContactSelect = listContactSelect
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the callback unconditionally, even when it was never added because contacts were
        // disabled.
        ContactHandler.getInstance(app).removeCallbackPhoneChange(callbackPhoneChange)
        errorXMPPDisposable.dispose()
    }

    fun clickMenuConversation(id: Int) {
        menuConversationEventLiveData.value = id
    }

    /**
     * A null name becomes an empty string before the lookup. The inner launch is a child of
     * `viewModelScope`, so clearing the view model also cancels a lookup still running on
     * `Dispatchers.Default`.
     */
    fun showConversation(key: String, conversationName: String? = "") {
        viewModelScope.launch {
            launch(Dispatchers.Default) {
                val conversation =
                    conversationHandler.findOrCreateConversationByKey(key, conversationName ?: "", false)
                // postValue, not `.value`, because this runs on a background dispatcher.
                eventShowConversation.postValue(conversation)
            }
        }
    }

    fun openConversation(key: String) {
        viewModelScope.launch(appExecutors.dispatcher){
            val conversation =
                conversationHandler.findOrCreateConversationByKey(key, isGroup = false)
            openConversation.postValue(conversation)
        }
    }

    /**
     * A null `jidNumber` falls back to an empty key rather than skipping the lookup.
     */
    fun openConversation(phoneNumber: PhoneNumber) {
        viewModelScope.launch(appExecutors.dispatcher) {
            val conversation =
                conversationHandler.findOrCreateConversationByKey(phoneNumber.jidNumber ?: "", isGroup = false)
            openConversation.postValue(conversation)
        }
    }

    /**
     * Runs synchronously on the caller's thread and emits no event, unlike
     * `openConversation(conversation)`, which also notifies `openConversationLiveData`.
     */
    fun showConversation(conversation: Conversation) {
        conversationHandler.setShowConversation(conversation)
    }

    fun openConversation(conversation: Conversation) {
        // Marks the conversation as shown and then posts it, so observers of the event see it
        // after the handler has been updated.
        viewModelScope.launch(appExecutors.dispatcher) {
            conversationHandler.setShowConversation(conversation)
            openConversation.postValue(conversation)
        }
    }

    fun shareContact(listPhoneNumber: List<PhoneNumber>) {
        shareContactLiveData.set(listPhoneNumber)
    }

    fun shareLocation(locationModel: ShareLocationModel) {
        _eventLocation.value = locationModel
    }

    private var conversationMenuSelect: Conversation? = null

    fun getConversationMenuSelect(): Conversation? {
        return conversationMenuSelect
    }

    fun setConversationMenuSelect(conversationMenuSelect: Conversation?) {
        this.conversationMenuSelect = conversationMenuSelect
    }

    fun getClickSendMessageEvent(): LiveData<String> {
        return clickSendMessage
    }

    /**
     * Assigns `.value`, so it must be called on the main thread. An identical consecutive phone
     * number is still delivered as a new value.
     */
    fun sendMessage(phone: String) {
        clickSendMessage.value = phone
    }

    fun selectActionMenu(id: Int) {
        eventActionMenu.value = id
    }

    fun showingConversation(): Conversation? {
        return conversationHandler.showingconversation
    }

    fun setMessageLongClick(message: Message) {
        longClickMessage = message
    }

    /**
     * Runs on the SDK-wide scope, not `viewModelScope`, so the logout is not cancelled when this
     * view model is cleared. Exceptions are caught and not reported to any observer.
     */
    fun logOut() {
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            try {
                MochaSDKManager.getInstance().logout(false)
            } catch (ex: Exception) {
            }
        }
    }

    val eventSetReadAll by lazy { com.jalrolix.mochasdknew.util.ObservableLifeCycle<Boolean>() }

    /**
     * The Boolean returned by `setReadAll()` is posted unchanged to `eventSetReadAll`.
     */
    fun setReadAll() {
        viewModelScope.launch(appExecutors.dispatcher){
            eventSetReadAll.postValue(conversationHandler.setReadAll())
        }
    }

    fun settingNotification(time: Long, statusDND: Int) {
        viewModelScope.launch(appExecutors.dispatcher) {
            try {
                val timeDND = TimerHelper.getCurrentTime()
                ApiProvider.createBaseMapField(timeDND, reengAccountHandler.myNumber)
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Contact initialization runs on `Dispatchers.Default` inside `viewModelScope`, so it is
     * cancelled if the view model is cleared first.
     */
    fun initContact() {
        viewModelScope.launch(Dispatchers.Default) {
            ContactHandler.getInstance(app).initContact()
        }
    }
}
