/*
 * Holds seven group-permission toggles for the conversation loaded by the base view model and
 * decides whether they differ from the group's stored permission string. initData seeds the flags
 * and oldPermissions from the conversation. Each update call then changes one flag and calls
 * checkPermission, which rebuilds the encoded string and posts whether submitting is enabled.
 * updatePermission sends a changed string through conversationHandler, posts the result on the
 * main dispatcher and, on success, writes the string back into the conversation and saves it. Call
 * initData first: otherwise oldPermissions stays empty and every encoding counts as a change.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.util.Log
import kotlinx.coroutines.launch

class ManagerPermissionGroupViewModel(app: Application) : BaseLoadConversationViewModel(app) {
    /**
     * These flags stay false until initData copies them from the conversation.
     */
    var isEnableChangeAvatarName: Boolean = false
    var isEnableAddMember: Boolean = false
    var isEnablePinMessage: Boolean = false
    var isEnableCreateVote: Boolean = false
    var isEnableSendAnyMessage: Boolean = false
    var isEnableForwardMessage: Boolean = false
    var isEnableTakeScreenShot: Boolean = false

    /**
     * Set with value rather than postValue, so checkPermission must run on the main thread.
     */
    val enableSubmitLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val updatePermissionLiveData: MutableLiveData<Resource<Int>> by lazy { MutableLiveData<Resource<Int>>() }

    /**
     * The buffer is reused between calls and holds the most recent encoding, which
     * updatePermission reads after calling checkPermission.
     */
    val permissions = StringBuilder()
    var oldPermissions = ""

    /**
     * If conversation is null, nothing is copied, so the flags stay false and oldPermissions stays
     * empty.
     */
    fun initData() {
        conversation?.let {
            oldPermissions = it.permissionsGroup ?: ""
            isEnableChangeAvatarName = it.isPermissionGroupChangeAvatarName()
            isEnableAddMember = it.isPermissionGroupAddMember()
            isEnablePinMessage = it.isPermissionGroupPinMessage()
            isEnableCreateVote = it.isPermissionGroupCreateVote()
            isEnableSendAnyMessage = it.isPermissionGroupSendAnyMessage()
            isEnableForwardMessage = it.isPermissionGroupForwardMessage()
            isEnableTakeScreenShot = it.isPermissionGroupTakeScreenShot()
        }
    }

    /**
     * Each update method returns early when the value is unchanged, so a repeated toggle neither
     * logs nor emits on enableSubmitLiveData.
     */
    fun updateChangeAvatarName(isEnableChangeAvatarName: Boolean) {
        if (isEnableChangeAvatarName == this.isEnableChangeAvatarName) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateChangeAvatarName $isEnableChangeAvatarName")
        this.isEnableChangeAvatarName = isEnableChangeAvatarName
        checkPermission()
    }

    fun updateAddMember(isEnableAddMember: Boolean) {
        if (isEnableAddMember == this.isEnableAddMember) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateAddMember $isEnableAddMember")
        this.isEnableAddMember = isEnableAddMember
        checkPermission()
    }

    fun updatePinMessage(isEnablePinMessage: Boolean) {
        if (isEnablePinMessage == this.isEnablePinMessage) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updatePinMessage $isEnablePinMessage")
        this.isEnablePinMessage = isEnablePinMessage
        checkPermission()
    }

    fun updateCreateVote(isEnableCreateVote: Boolean) {
        if (isEnableCreateVote == this.isEnableCreateVote) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateCreateVote $isEnableCreateVote")
        this.isEnableCreateVote = isEnableCreateVote
        checkPermission()
    }

    fun updateSendAnyMessage(isEnableSendAnyMessage: Boolean) {
        if (isEnableSendAnyMessage == this.isEnableSendAnyMessage) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateSendAnyMessage $isEnableSendAnyMessage")
        this.isEnableSendAnyMessage = isEnableSendAnyMessage
        checkPermission()
    }

    fun updateForwardMessage(isEnableForwardMessage: Boolean) {
        if (isEnableForwardMessage == this.isEnableForwardMessage) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateForwardMessage $isEnableForwardMessage")
        this.isEnableForwardMessage = isEnableForwardMessage
        checkPermission()
    }

    fun updateTakeScreenShot(isEnableTakeScreenShot: Boolean) {
        if (isEnableTakeScreenShot == this.isEnableTakeScreenShot) {
            return
        }
        Log.e(ManagerPermissionGroupViewModel::class.java.canonicalName, "updateTakeScreenShot $isEnableTakeScreenShot")
        this.isEnableTakeScreenShot = isEnableTakeScreenShot
        checkPermission()
    }

    // Encodes the flags as "|"-separated 0/1 values and enables submit when they differ from the stored ones
    private fun checkPermission() {
        // The buffer is cleared first; without this, each call would append a new encoding after
        // the old one.
        permissions.setLength(0)
        // The order of the flags is fixed. For example, flags
        // true,false,true,false,false,true,true encode as "1|0|1|0|0|1|1", and the comparison
        // below is plain string equality, so the stored value must use the same format.
        permissions.append(if (isEnableChangeAvatarName) 1 else 0).append("|")
        permissions.append(if (isEnableAddMember) 1 else 0).append("|")
        permissions.append(if (isEnablePinMessage) 1 else 0).append("|")
        permissions.append(if (isEnableCreateVote) 1 else 0).append("|")
        permissions.append(if (isEnableSendAnyMessage) 1 else 0).append("|")
        permissions.append(if (isEnableForwardMessage) 1 else 0).append("|")
        permissions.append(if (isEnableTakeScreenShot) 1 else 0)
        // With oldPermissions "1|0|1|0|0|1|1", turning on add member gives "1|1|1|0|0|1|1" and
        // emits true. Turning it back off emits false.
        enableSubmitLiveData.value = permissions.toString() != oldPermissions
    }

    fun updatePermission(activity: Activity?) {
        // The string is rebuilt here so the sent value matches the current flags even if no update
        // method ran.
        checkPermission()
        val newPermission = permissions.toString()

        if (!oldPermissions.equals(newPermission)) {
            // The request runs on the background dispatcher and requires conversation to be
            // non-null when it starts.
            viewModelScope.launch(appExecutors.dispatcher) {
                conversationHandler.setGroupPermission(conversation!!.conversationKey, newPermission) { resource ->
                    viewModelScope.launch(appExecutors.mainDispatcher) {
                        // The resource is delivered on the main dispatcher because the LiveData
                        // value setter needs the main thread.
                        updatePermissionLiveData.value = resource
                    }

                    // Only on success is the new string stored on the conversation and persisted,
                    // using the SDK coroutine scope rather than viewModelScope.
                    if (resource.state == Resource.State.SUCCESS) {
                        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                            conversation?.let {
                                it.permissionsGroup = newPermission
                                conversationHandler.updateConversation(it)
                            }
                        }
                    }
                }
            }
        } else {
            // When nothing changed, no request is sent and the screen just closes.
            activity?.onBackPressed()
        }
    }
}
