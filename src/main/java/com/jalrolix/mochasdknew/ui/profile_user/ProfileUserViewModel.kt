/*
 * Backs a profile screen for one contact held in currentPhoneNumber: it tracks and changes that
 * user's block state, opens the device contact form, and re-emits fresh contact data when contacts
 * load or change. The view model registers itself with ContactHandler as a contact listener on
 * creation and unregisters in onCleared, tying callbacks to its lifetime. Block requests go
 * through conversationHandler, and their results are applied on the main executor to
 * blockUserLiveData, the local block record and a toast. blockUser, viewContact and both contact
 * callbacks do nothing until currentPhoneNumber is set.
 */
package com.jalrolix.mochasdknew.ui.profile_user

import android.app.Activity
import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.util.EventLiveData
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.editContact
import com.jalrolix.mochasdknew.util.insertContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class ProfileUserViewModel(app: Application) : BaseLoadConversationViewModel(app),
    ContactChangeListener {
    val isContactLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val blockUserLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    private val eventContactChange: EventLiveData<PhoneNumber> by lazy { EventLiveData<PhoneNumber>() }
    fun eventContactLiveData(): LiveData<PhoneNumber> = eventContactChange
    var currentPhoneNumber: PhoneNumber? = null
    /**
     * Falls back to an empty string when no number is set or its jidNumber is null.
     */
    val conversionKey: String
        get() {
            return currentPhoneNumber?.jidNumber ?: ""
        }

    init {
        ContactHandler.getInstance(app).addContactChangeListener(this)
    }

    override fun onCleared() {
        ContactHandler.getInstance(app).removeContactChangeListener(this)
    }

    fun blockUser(block: Boolean) {
        currentPhoneNumber?.let {
            val friendJid = it.jidNumber ?: ""
            val friendName = it.showName
            val model = BlockContactModel(
                friendName,
                friendJid,
                if (block) 1 else 0
            )
            conversationHandler.blockChat(model) {
                // The blockChat result is handled on the main executor because LiveData.value may
                // only be set on the main thread.
                viewModelScope.launch(appExecutors.executorMain.asCoroutineDispatcher()){
                    when (it.state) {
                        Resource.State.SUCCESS -> {
                            // On success the LiveData takes the requested state, and the local
                            // block record is brought in line: the model is saved on block, or
                            // removed by jid on unblock.
                            blockUserLiveData.value = block
                            if (block) {
                                conversationHandler.saveBlockUser(model)
                                ToastUtils.showToastSuccess(
                                    app,
                                    R.string.ms_block_user_successfully
                                )
                            } else {
                                conversationHandler.removeBlockUser(friendJid)
                                ToastUtils.showToastSuccess(
                                    app,
                                    R.string.ms_unblock_user_successfully
                                )
                            }
                        }
                        Resource.State.ERROR -> {
                            // On error the opposite of the request is published, so a failed block
                            // (true) posts false and a bound toggle can revert. Other states are
                            // ignored.
                            blockUserLiveData.value = !block
                            ToastUtils.showToastError(app, R.string.ms_error_occur)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }


    fun checkBlockState(friendJid: String?) {
        // Reads the block state synchronously from conversationHandler, with no network round trip
        // as in blockUser.
        blockUserLiveData.value = conversationHandler.isBlockUser(friendJid)

    }

    fun viewContact(activity: Activity?) {
        currentPhoneNumber?.let {
            // Saved contacts open the editor by contactId, and other numbers open an insert form
            // prefilled with name and jid. Null fields are passed as empty strings.
            if (it.isContact) {
                activity.editContact(it.contactId ?: "")
            } else {
                activity.insertContact(it.name ?: "", it.jidNumber ?: "")
            }
        }
    }

    override fun initListPhoneOtherSuccess() {
        currentPhoneNumber?.let {
            // The lookup runs on the IO dispatcher, so the result is delivered with postValue. If
            // no match is found, no event is sent.
            viewModelScope.launch(Dispatchers.IO) {
                val phoneNumber =
                    ContactHandler.getInstance(app).findPhoneNumberByPhone(it.jidNumber!!)
                phoneNumber?.let { eventContactChange.postValue(it) }
            }
        }
    }

    override fun phoneNumbersChange(phoneNumber: List<PhoneNumber>) {
        currentPhoneNumber?.let {
            // Uses the same lookup as initListPhoneOtherSuccess, re-reading the current number by
            // its jid so observers receive its latest copy.
            viewModelScope.launch(Dispatchers.IO) {
                val phoneNumber =
                    ContactHandler.getInstance(app).findPhoneNumberByPhone(it.jidNumber!!)
                phoneNumber?.let { eventContactChange.postValue(it) }
            }
        }
    }

}
