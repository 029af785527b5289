/*
 * ViewModel for a group's member-management screen: it builds the member, admin and pending-member
 * lists and runs kick, admin-role and pending-approval actions through conversationHandler.
 * loadMemberList reads the conversation on the IO dispatcher, posts it to conversationLiveData,
 * then posts the deduplicated lists. makeAdmin, removeAdmin, makeAsAdmin and makeAsMember read
 * conversationLiveData.value with !!, so they need a finished loadMemberList that found the
 * conversation. The kick and admin calls run on the SDK coroutine scope, so they keep running
 * after this ViewModel is cleared. Group events from the handler are forwarded only when they
 * match this conversation's key.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.core.model.Resource
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.core.xmpp.response.KickGroupResult
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.model.PendingMemberActionProvisional
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.SaveToListLiveData
import com.jalrolix.mochasdknew.util.isActivityAlive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Also registers itself as the group-change listener, so onConversationGroupChange is called for
 * every conversation the handler reports.
 */
class ManagerMemberViewModel(app: Application) : BaseLoadConversationViewModel(app),
    ConversationGroupChangeListener {
    private val contactHandler by lazy { ContactHandler.getInstance(app) }

    val listAllMemberLiveData by lazy { MutableLiveData<ArrayList<PhoneNumber>>() }
    val listAdminLiveData by lazy { MutableLiveData<ArrayList<PhoneNumber>>() }
    val listPendingLiveData by lazy { MutableLiveData<ArrayList<PhoneNumber>>() }

    val conversationLiveData = MutableLiveData<Conversation>()

    val kickMemberResultLiveData by lazy { EventLiveData<KickGroupResult>() }
    val makeAdminResultLiveData by lazy { EventLiveData<IQGroupResult>() }

    val removeAdminResultLiveData by lazy { EventLiveData<IQGroupResult>() }

    val eventGroupChange by lazy { SaveToListLiveData<Int>() }
    val resultSetPendingMemberActionLiveData by lazy { MutableLiveData<PendingMemberActionProvisional>() }

    val showMakeAdmin by lazy { MutableLiveData<Boolean>() }

    init {
        // Registration is paired with removal in onCleared, so the handler never keeps calling a
        // cleared ViewModel.
        conversationHandler.addConversationGroupChangeListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        conversationHandler.removeConversationGroupChangeListener(this)
    }

    /**
     * The current user comes first, then admins, then plain members, and each number appears once.
     * Example: the user M has joined but is not admin, admins=[A] and members=[A, C], so all
     * members are [M, A, C] and admins are [A]. Nothing is posted when no conversation matches the
     * key.
     */
    fun loadMemberList(conversationKey: String) {
        viewModelScope.launch(Dispatchers.IO) {
            conversationHandler.findConversationByKey(conversationKey)?.let {
                conversationLiveData.postValue(it)
                val myNumber = reengAccountHandler.getMyNumber()
                val listAllMember = ArrayList<PhoneNumber>()
                val listAdmin = ArrayList<PhoneNumber>()

                // These sets track numbers already added, so a number listed as both admin and
                // member produces a single entry.
                val setAdmin = HashSet<String?>()
                val setAllMember = HashSet<String?>()

                // Only a joined user is added, and always at index 0, which the own-number check
                // below relies on.
                if (it.joined) {
                    val phoneNumberOwner = PhoneNumber().apply {
                        this.name = reengAccountHandler.getReengAccount()?.userName
                        this.jidNumber = myNumber
                        this.role = it.role
                    }
                    if (it.isAdmin) {
                        listAdmin.add(phoneNumberOwner)
                        setAdmin.add(phoneNumberOwner.phone)
                    }
                    listAllMember.add(phoneNumberOwner)
                    setAllMember.add(phoneNumberOwner.phone)
                }
                it.admins?.forEach {
                    if (!setAdmin.contains(it)) {
                        val phoneNumber = contactHandler.findPhoneNumberInMem(it)
                        // Role 1 marks an admin entry, and role 2 below marks a plain member.
                        phoneNumber.role = 1
                        listAdmin.add(phoneNumber)
                        setAdmin.add(it)

                        // When the own number appears in the admins list but the entry at index 0
                        // is not yet admin, that entry is raised to role 1 so both lists agree.
                        if(myNumber == it) {
                            listAllMember.getOrNull(0)?.let {
                                if(myNumber == it.phone && !it.isAdmin()) {
                                    it.role = 1
                                }
                            }
                        }

                        if (!setAllMember.contains(it)) {
                            listAllMember.add(phoneNumber)
                            setAllMember.add(it)
                        }
                    }
                }
                it.members?.forEach {
                    if (!setAllMember.contains(it)) {
                        val phoneNumber = contactHandler.findPhoneNumberInMem(it)
                        phoneNumber.role = 2
                        listAllMember.add(phoneNumber)
                        setAllMember.add(it)
                    }
                }
                // showMakeAdmin is true only when the group ended up with no admin at all.
                viewModelScope.launch(Dispatchers.Main) {
                    listAllMemberLiveData.postValue(listAllMember)
                    listAdminLiveData.postValue(listAdmin)
                    showMakeAdmin.postValue(listAdmin.isEmpty())
                }
            }
        }
    }

    /**
     * Does nothing if the base conversation is null. Type 1 conversations send the kick through
     * the handler and post its result. Other types only drop the number from the local members
     * list and post a success result with code 200.
     */
    fun kickMember(member: PhoneNumber) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            this@ManagerMemberViewModel.conversation?.let { conversation ->
                if (conversation.type == 1) {
                    kickMemberResultLiveData.postValue(
                        conversationHandler.kickMember(
                            conversation,
                            member
                        )
                    )
                } else {
                    conversation.members?.remove(member.jidNumber)
                    kickMemberResultLiveData.postValue(KickGroupResult().apply {
                        code = 200
                    })
                }
            }
        }
    }

    /**
     * Passing true grants admin to the given number. The handler's result code is read, but no
     * LiveData is updated here.
     */
    fun makeAdmin(phoneNumber: PhoneNumber) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val result = conversationHandler.makeAdmin(
                conversationLiveData.value!!,
                phoneNumber.jidNumber!!,
                true
            )
            if (result.code != 200) {
                viewModelScope.launch(Dispatchers.Main) {
                }
            }
        }
    }

    /**
     * Uses the same handler call as makeAdmin, with false to take the admin role away.
     */
    fun removeAdmin(phoneNumber: PhoneNumber) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val result = conversationHandler.makeAdmin(
                conversationLiveData.value!!,
                phoneNumber.jidNumber!!,
                false
            )
            if (result.code != 200) {
                viewModelScope.launch(Dispatchers.Main) {
                }
            }
        }
    }

    /**
     * Calls the handler's makeAsAdmin with true. On a non-200 code it switches to Main and leaves
     * the screen through onBackPressed.
     */
    fun makeAsAdmin(fragment: ManagerMemberFragment?) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val result = conversationHandler.makeAsAdmin(
                conversationLiveData.value!!,
                true
            )
            if (result.code != 200) {
                viewModelScope.launch(Dispatchers.Main) {
                    // The result comes back later on another scope, so the fragment is touched
                    // only if its activity is still alive.
                    if (isActivityAlive(fragment)) {
                        fragment?.apply {
                            onBackPressed()
                        }

                    }
                }
            }
        }
    }

    /**
     * Calls makeAsAdmin with false. Failure handling is the same as makeAsAdmin: on a non-200 code
     * the screen is left only if still alive.
     */
    fun makeAsMember(fragment: ManagerMemberFragment?) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val result = conversationHandler.makeAsAdmin(
                conversationLiveData.value!!,
                false
            )
            if (result.code != 200) {
                viewModelScope.launch(Dispatchers.Main) {
                    if (isActivityAlive(fragment)) {
                        fragment?.apply {
                            onBackPressed()
                        }
                    }
                }
            }
        }
    }


    override fun onConversationGroupChange(
        conversation: Conversation,
        eventType: Int,
        `object`: Any?
    ) {
        // Keys are compared, so events for other groups are dropped, as are all events while the
        // base conversation is null.
        if (conversation.conversationKey == this.conversation?.conversationKey)
            eventGroupChange.postData(eventType)
    }

    /**
     * Only a SUCCESS result updates the pending list, and any other state leaves the previous list
     * in place. Each pending entry becomes a PhoneNumber flagged isPending, with its msisdn as the
     * jid.
     */
    fun loadPendingMember(conversationKey: String) {
        viewModelScope.launch(appExecutors.dispatcher) {
            conversationHandler.getListPendingMemberGroup(conversationKey) {
                when (it.state) {
                    Resource.State.SUCCESS -> {
                        viewModelScope.launch(appExecutors.mainDispatcher) {
                            val listPendingMember = ArrayList<PhoneNumber>()
                            it.value?.pendingMembers?.forEach {
                                listPendingMember.add(
                                    PhoneNumber().apply {
                                        this.jidNumber = it.msisdn
                                        this.name = it.name
                                        this.isPending = true
                                    }
                                )
                            }
                            // Assigning value directly is valid here because this block runs on
                            // the main dispatcher.
                            listPendingLiveData.value = listPendingMember
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Approve maps to action 1 and reject to 0. The handler's callback result is wrapped together
     * with the phone number, adapter position and choice, so the observer can update the matching
     * row.
     */
    fun setPendingMemberAction(phoneNumber: PhoneNumber, position: Int, isApprove: Boolean) {
        viewModelScope.launch(appExecutors.dispatcher) {
            val action = if (isApprove) 1 else 0
            conversationHandler.setActionGroup(
                this@ManagerMemberViewModel.conversation,
                phoneNumber.phone,
                action
            ) {
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    resultSetPendingMemberActionLiveData.value =
                        PendingMemberActionProvisional(phoneNumber, position, isApprove, it)
                }
            }
        }
    }
}
