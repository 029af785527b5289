/*
 * Builds a group-invite QR code and tracks whether the group's invite link is enabled. initData
 * encrypts the conversation key into qrCodeData, builds currentLink from it and then fetches group
 * details. createQRCode draws that link as a bitmap, and saveQRCodeImage writes the bitmap to a
 * file. After each server reply the link state is stored in currentState and pushed to
 * currentStateLiveData. currentConversation must be set before initData, createLink or deleteLink
 * is called, because each of them dereferences it with !!.
 */
package com.jalrolix.mochasdknew.ui.qrcode

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.ImageProcessorUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.executeAsyncTask
import com.jalrolix.mochasdknew.util.getFileNameQrCodeGroup
import com.jalrolix.mochasdknew.util.getLinkQrCodeGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QRCodeInviteToGroupViewModel(app: Application) :
    BaseAppViewModel(app) {
    val conversationHandler by lazy { ConversationHandler.getInstance(app) }

    /**
     * Holds the last bitmap that createQRCode drew. saveQRCodeImage reads this value, so if
     * createQRCode has not posted a bitmap yet, null is passed to the saver.
     */
    val bitmapQRCodeLiveData: MutableLiveData<Bitmap?> by lazy { MutableLiveData() }
    val currentStateLiveData by lazy { MutableLiveData<Int?>() }

    var currentConversation: Conversation? = null

    /**
     * Only initData sets this. If createQRCode runs before initData, it encodes an empty string.
     */
    var currentLink = ""

    // dung de lay file name anh QR Code
    var qrCodeData = ""
        private set

    /**
     * Starts at -1 and returns to -1 when loading the details fails. It becomes 0 when the details
     * arrive empty or after deleteLink succeeds, takes the server's linkState when the details
     * load, and becomes 1 after createLink succeeds.
     */
    private var currentState = -1

    fun initData() {
        // If encryption returns null, orEmpty turns it into an empty string.
        qrCodeData = XXTEACrypt.encryptToBase64String(
            currentConversation!!.conversationKey,
            "XXTEA_KEY_PLACEHOLDER"
        ).orEmpty()

        // The link and the file name are both built from this value, so line breaks in the encoded
        // text are removed first; for example "ab\ncd" becomes "abcd".
        if (qrCodeData.contains("\n")) {
            qrCodeData = qrCodeData.replace("\n", "")
        }
        currentLink = getLinkQrCodeGroup(qrCodeData)!!

        loadConversationDetail()
    }

    private fun loadConversationDetail() {
        // The request runs on the background dispatcher. Each callback result is handled in a new
        // launch on the main dispatcher, because LiveData.value may only be set on the main
        // thread.
        viewModelScope.launch(appExecutors.dispatcher) {
            conversationHandler.getGroupDetail(currentConversation!!.conversationKey) { resource ->
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    when (resource.state) {
                        Resource.State.LOADING -> {
                            isShowProcessing().value = true
                        }
                        Resource.State.SUCCESS -> {
                            isShowProcessing().value = false

                            val data = resource.value
                            if (data == null) {
                                currentState = 0
                            }
                            else {
                                currentState = data.linkState
                                // Replaces the conversation's members and admins with the phone
                                // numbers from the response. A null msisdn is stored as an empty
                                // string, and a null member or owner list gives an empty list.
                                currentConversation?.let {current ->
                                    val members = ArrayList<String>()
                                    data.member?.forEach { memberInfo ->
                                        members.add(memberInfo.msisdn?: "")
                                    }
                                    current.members = members

                                    val admins = ArrayList<String>()
                                    data.owner?.forEach { memberInfo ->
                                        admins.add(memberInfo.msisdn?: "")
                                    }
                                    current.admins = admins
                                }
                            }
                            // Runs whether data is null or not, so after any success observers
                            // receive a state.
                            currentStateLiveData.value = currentState
                        }
                        Resource.State.ERROR -> {
                            isShowProcessing().value = false
                            currentState = -1

                            currentStateLiveData.value = currentState
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    fun createQRCode() {
        // The QR bitmap is 800 by 800 pixels and is drawn in the background; onPostExecute then
        // publishes it to bitmapQRCodeLiveData.
        viewModelScope.executeAsyncTask(onPreExecute = {}, doInBackground = {
            Utils.createQRCode(currentLink, 800, 800)
        }, onPostExecute = { bitmap ->
            bitmapQRCodeLiveData.value = bitmap
        })
    }

    fun saveQRCodeImage(activity: Activity?) {
        // Runs on the IO dispatcher. The gallery is refreshed only when the saver returns a file.
        viewModelScope.launch(Dispatchers.IO) {
            val file = ImageProcessorUtil.saveBitmapToFile(app, bitmapQRCodeLiveData.value, getFileNameQrCodeGroup(qrCodeData))
            file?.let { imageQR ->
                Utils.refreshGallery(activity, imageQR)
            }
        }
    }

    fun createLink() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // Asks the server to set link state 1. On success currentState copies that value; on
            // error only a toast is shown and currentState keeps its previous value.
            conversationHandler.setLinkState(currentConversation!!.conversationKey, 1) { resource ->
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    when (resource.state) {
                        Resource.State.LOADING -> {
                            isShowProcessing().value = true
                        }
                        Resource.State.SUCCESS -> {
                            isShowProcessing().value = false
                            currentState = 1
                            currentStateLiveData.value = currentState
                        }
                        Resource.State.ERROR -> {
                            isShowProcessing().value = false
                            ToastUtils.showToastError(app, R.string.ms_error_occur)
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    fun deleteLink() {
        viewModelScope.launch(appExecutors.dispatcher) {
            // Works like createLink but sends state 0. It has no LOADING branch, so it never shows
            // or hides the processing indicator.
            conversationHandler.setLinkState(currentConversation!!.conversationKey, 0) { resource ->
                viewModelScope.launch(appExecutors.mainDispatcher) {
                    when (resource.state) {
                        Resource.State.SUCCESS -> {
                            currentState = 0
                            currentStateLiveData.value = currentState
                        }
                        Resource.State.ERROR -> {
                            ToastUtils.showToastError(app, R.string.ms_error_occur)
                        }

                        else -> Unit
                    }
                }
            }
        }
    }
}
