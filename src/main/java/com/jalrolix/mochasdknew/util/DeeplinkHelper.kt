/*
 * Turns deep links and scanned group-invite strings into screens. Links with the app's own scheme
 * carry the target and its title in the "ref" and "title" query parameters and open
 * WebViewActivity, while other links go to the web view unchanged. For a group invite, the invite
 * prefix is stripped, the rest is decrypted to a thread id, the group detail is fetched, and
 * handleResponseGroupDetail chooses a toast, the existing conversation or the join screen.
 * Asynchronous results return to the UI through runOnUiThread after an isAlive check, and the
 * activity is finished only when it has no fragments, meaning it was opened just for the link.
 */
package com.jalrolix.mochasdknew.util

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog
import com.jalrolix.mochasdknew.ui.webview.WebViewActivity
import com.jalrolix.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeeplinkHelper {
    private const val QUERY_PARAMETER_REF = "ref"
    private const val QUERY_PARAMETER_TITLE = "title"

    /**
     * Always starts WebViewActivity unless an own-scheme link lacks "ref". A link with another
     * scheme is passed through as the URL extra, and that extra can be null.
     */
    fun openSchemaLink(activity: FragmentActivity, link: String?) {
        val linkUri: Uri? = if (link == null) null else Uri.parse(link)
        val scheme: String? = if(link == null) {
            ""
        } else {
            linkUri?.getScheme()
        }
        val intent = Intent(activity, WebViewActivity::class.java)
        if (MochaSDKManager.getInstance().schemeApp ==  scheme) {
            val url: String? = linkUri?.getQueryParameter(QUERY_PARAMETER_REF)
            val title: String? = linkUri?.getQueryParameter(QUERY_PARAMETER_TITLE)
            // An own-scheme link without a target shows a generic error toast and opens nothing.
            if (url.isNullOrEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.ms_error_but_undefined), Toast.LENGTH_LONG).show()
                return
            }
            intent.putExtra("ms_key_url", url.toString())
            intent.putExtra("ms_key_title", title)
        } else {
            intent.putExtra("ms_key_url", link)
        }
        activity.startActivity(intent)
    }

    val deepLinkGroupInvite: String
        get() {
            return """${MochaSDKManager.getInstance().schemeApp}://group/"""
        }

    /**
     * Wraps the string in an ACTION_VIEW intent so it follows the same path as an incoming intent.
     */
    fun handleDeeplink(deeplink: String, activity: FragmentActivity?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        handleDeeplink(intent.action, intent.data, activity)
    }

    /**
     * Acts only on ACTION_VIEW and ignores any other action. Unlike openSchemaLink, it does not
     * check the scheme, and a missing "ref" gives an error toast.
     */
    fun handleDeeplink(action: String?, data: Uri?, activity: FragmentActivity?) {
        if (Intent.ACTION_VIEW == action) {
            val url: String? = data?.getQueryParameter(QUERY_PARAMETER_REF)
            val title: String? = data?.getQueryParameter(QUERY_PARAMETER_TITLE)

            if (activity == null) return
            if (url.isNullOrEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.ms_error_but_undefined), Toast.LENGTH_LONG).show()
                return
            }
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("ms_key_url", url.toString())
            intent.putExtra("ms_key_title", title)
            activity.startActivity(intent)
        }
    }

    /**
     * Called from the getGroupDetail callback, so every UI step goes through runOnUiThread. The
     * checks run in this order: a missing detail, then an inactive link (linkState 0), then
     * existing membership (state 2), and otherwise the join screen. On each of these paths the
     * dialog is dismissed and the callback is invoked, and the activity finishes only when
     * addToBackStack is false.
     */
    private fun handleResponseGroupDetail(
        activity: FragmentActivity,
        dialog: LoadingDialog?,
        threadId: String,
        groupDetail: GroupDetail?,
        addToBackStack: Boolean,
        callback: (() -> Unit)?
    ) {
        if (!isAlive(activity)) return

        if (groupDetail == null) {
            activity.runOnUiThread {
                dialog?.dismiss()
                ToastUtils.showToastError(activity, R.string.ms_error_occur)
                if (!addToBackStack) activity.finish()
                callback?.invoke()
            }
            return
        }
        if (groupDetail.linkState == 0) {
            activity.runOnUiThread {
                dialog?.dismiss()
                ToastUtils.showToast(activity, R.string.ms_msg_link_invite_qr_inactive)
                if (!addToBackStack) activity.finish()
                callback?.invoke()
            }
            return
        }
        if (groupDetail.state == 2) {
            //dang ban la thanh vien trong group, chuyen thang vao group
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
                // The conversation lookup runs on the IO dispatcher inside the SDK scope, off the
                // UI thread.
                val conversation: Conversation? =
                    ConversationHandler.getInstance(activity)
                        .getConversationByKey(threadId)
                // Checked again because the activity may have been destroyed during the lookup.
                if (!isAlive(activity)) return@launch
                // Only MainChatActivity can open the conversation. Any other activity, or a
                // conversation not found locally, gets the "already a member" toast instead.
                if (conversation != null && activity is MainChatActivity) {
                    activity.runOnUiThread {
                        dialog?.dismiss()
                        activity.openConversation(conversation)
                        callback?.invoke()
                    }
                } else {
                    activity.runOnUiThread {
                        dialog?.dismiss()
                        ToastUtils.showToast(activity, R.string.ms_exist_is_member_of_group)
                        if (!addToBackStack) activity.finish()
                        callback?.invoke()
                    }
                }
            }
            return
        }
        activity.runOnUiThread {
            dialog?.dismiss()
            // The detail gets the thread id decrypted from the link before the join screen
            // receives it.
            groupDetail.groupId = threadId
            activity.openJoinGroupByQRScreen(groupDetail, addToBackStack)
            callback?.invoke()
        }
    }

    fun openQrInvite(activity: FragmentActivity?, data: String, callback: (() -> Unit)?) {
        // Only a MainChatActivity without fragments was opened just for this link
        val isFromAppOutSide =
            isAlive(activity) && activity is MainChatActivity
                    && activity.supportFragmentManager.fragments.size == 0

        try {
            if (data.startsWith(deepLinkGroupInvite)) {
                // A user who is not logged in gets a toast, and an activity opened only for this
                // link is closed.
                if (!MochaSDKManager.getInstance().isValidUser()) {
                    ToastUtils.showToast(activity, R.string.ms_must_login_to_use_function)
                    if (isFromAppOutSide && activity != null) activity.finish()
                    return
                }
                // The text after the prefix is Base64 that decrypts to the group's thread id.
                val link = data.replace(deepLinkGroupInvite, "")
                val threadId: String? = XXTEACrypt.decryptBase64StringToString(link, "XXTEA_KEY_PLACEHOLDER")
                // A failed decryption or a dead activity returns without a toast, before any
                // dialog is shown.
                if (threadId.isNullOrEmpty() || !isAlive(activity) || activity == null) {
                    return
                }
                // False only for a MainChatActivity with no fragments, the same case as
                // isFromAppOutSide. The failure paths then finish it.
                val addToBackStack =
                    if (activity is MainChatActivity) activity.supportFragmentManager.fragments.size != 0
                    else true

                // The dialog is shown before the request starts, and each handled outcome
                // dismisses it.
                val dialog = LoadingDialog.newInstance(R.string.ms_loading)
                dialog.show(
                    activity.supportFragmentManager,
                    "loading dialog"
                )

                ConversationHandler.getInstance(activity)
                    .getGroupDetail(threadId) { resource: Resource<GroupDetail> ->
                        try {
                            // Only SUCCESS and ERROR are acted on. Any other state does nothing.
                            when(resource.state) {
                                Resource.State.SUCCESS -> {
                                    handleResponseGroupDetail(activity, dialog, threadId, resource.value, addToBackStack, callback)
                                }
                                Resource.State.ERROR -> {
                                    if (!isAlive(activity)) return@getGroupDetail
                                    activity.runOnUiThread {
                                        dialog.dismiss()
                                        ToastUtils.showToastError(activity, R.string.ms_error_occur)
                                        if (!addToBackStack) activity.finish()
                                    }
                                }
                                else -> {}
                            }
                        } catch (e: Exception) {
                            // Exceptions thrown inside the response handler are printed and not
                            // rethrown.
                            e.printStackTrace()
                        }
                    }
            } else {
                // A string without the group-invite prefix is treated as an error.
                ToastUtils.showToastError(activity, R.string.ms_error_occur)
                if (isFromAppOutSide && activity != null) activity.finish()
            }
        } catch (e: Exception) {
            // Exceptions from the synchronous part, such as decryption or showing the dialog, are
            // logged under this class's name.
            Log.e(DeeplinkHelper::class.java.canonicalName, "openQrInvite", e)
        }
    }
}
