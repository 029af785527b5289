/*
 * Routes actions in a chat screen to other screens: the map, contact sharing, external file
 * viewers, image preview, conversation settings, adding members, another chat, a user profile and
 * survey detail. The chat fragment is held from construction until release() clears it. Most
 * routes push a fragment through MainChatActivity.addFragmentWithSlide, and only when the
 * fragment's activity is that class. File and image opening use platform intents instead. Nearly
 * every method reads the fragment through a safe call, so after release() they stop reaching any
 * screen.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.event.HideConversationEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingFragment
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment
import com.jalrolix.mochasdknew.ui.media_preview.ImagePreviewActivity
import com.jalrolix.mochasdknew.ui.select_location.SelectLocationFragment
import com.jalrolix.mochasdknew.ui.survey.SelectSurveyFragment
import com.jalrolix.mochasdknew.util.openProfileUserScreen
import java.io.File
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ChatFragmentNavigator(chatFragment: ChatFragment?) {
    /**
     * Nullable so that release() can drop the fragment reference; the init block sets it.
     */
    private var fragment: ChatFragment? = null

    fun gotoSelectLocation() {
        fragment?.hideKeyboard()
        if (fragment?.activity is MainChatActivity) {
            (fragment!!.activity as MainChatActivity).addFragmentWithSlide(SelectLocationFragment.newInstance(), true)
        }
    }

    /**
     * Unlike the other routes, this one creates ContactFragment through the fragment manager's
     * factory with action_key 1. It adds the fragment over R.id.viewContainer with a back-stack
     * entry, without going through MainChatActivity.
     */
    fun gotoShareContact() {
        fragment?.let {
            val fragmentManager = it.fragmentManager
            if (fragmentManager != null) {
                val bundle = Bundle()
                bundle.putInt("action_key", 1)
                val tempFragment = fragmentManager.fragmentFactory.instantiate(fragment!!.context!!.classLoader, ContactFragment::class.java.name)
                tempFragment.arguments = bundle
                // commitAllowingStateLoss lets the transaction run even after the fragment's state
                // has been saved. The cost is that the transaction is lost if that state is later
                // restored.
                fragmentManager.beginTransaction()
                        .add(R.id.viewContainer, tempFragment, ContactFragment::class.java.name)
                        .addToBackStack("")
                        .commitAllowingStateLoss()
            }
        }
    }

    fun openViewMap(message: Message) {
        fragment?.hideKeyboard()
        if (fragment?.activity is MainChatActivity) {
            // Location messages carry the latitude in filePath and the longitude in directLink as
            // text. A missing or unparsable value becomes 0.0; for example, filePath "abc" opens
            // the map at latitude 0.0.
            var latitude = 0.0
            var longitude = 0.0
            // Each coordinate is parsed in its own try, so a bad latitude does not discard a good
            // longitude.
            try {
                latitude = message.filePath?.toDouble() ?: 0.0
            } catch (e: Exception) {
            }
            try {
                longitude = message.directLink?.toDouble() ?: 0.0
            } catch (e: Exception) {
            }
            (fragment!!.activity as MainChatActivity).addFragmentWithSlide(
                    SelectLocationFragment.newInstance(latitude, longitude, message.content!!),
                    true
            )
        }
    }

    /**
     * This runs after the property initializer above, so the stored fragment ends up as the
     * constructor argument rather than null.
     */
    init {
        fragment = chatFragment
    }

    /**
     * Call this when the chat fragment goes away, so that this object stops holding it and later
     * calls stop opening screens.
     */
    fun release() {
        fragment = null
    }

    /**
     * Messages with direction 0 and readState -1 open originPath directly as a URI. Every other
     * message resolves a path, converts app-private paths to a FileProvider URI and guesses a MIME
     * type from the path text. It launches only if some app can handle the intent. Any exception
     * is logged.
     */
    fun openFile(message: Message) {
        try {
            fragment?.hideKeyboard()
            if (message.direction == 0
                    && message.readState == -1
            ) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                var uri = if (message.direction == 0) {
                    Uri.parse(message.originPath)
                } else {
                    Uri.parse(message.filePath)
                }
                // A stored tagContent supplies the MIME type; without one, only the URI is set and
                // the receiving app works out the type.
                if (message.tagContent.isNullOrEmpty()) {
                    intent.data = uri
                } else {
                    intent.setDataAndType(uri, message.tagContent)
                }
                // The persistable grant flag exists only from API 19. The read grant below lets
                // the receiving app open the URI.
                if (Build.VERSION.SDK_INT >= 19) {
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fragment?.startActivity(intent)
                return
            }
            // originPath is tried first, and filePath is the fallback only when direction is not
            // 0. A direction-0 message with no originPath stops here.
            var strPath = message.originPath
            if (message.direction != 0 && strPath == null) {
                strPath = message.filePath
            }
            if (strPath == null) {
                return
            }
            // Files are opened only when the SDK has a FileProvider authority and a context;
            // otherwise the method ends without doing anything.
            if (MochaSDKManager.getInstance().fileAuthor.isNotEmpty() && MochaSDKManager.getInstance().context != null) {
                var photoUri = Uri.parse(strPath)
                // Paths containing the app's package name are in the app's own storage and are
                // shared as a FileProvider content URI. Any other path is parsed as it stands.
                if (strPath.contains(MochaSDKManager.getInstance().context!!.packageName)) {
                    photoUri = FileProvider.getUriForFile(fragment!!.context!!, MochaSDKManager.getInstance().fileAuthor, File(strPath))
                }
                val intent = Intent(Intent.ACTION_VIEW)
                // The type comes from substring checks in this order, and the first match wins.
                // For example, "notes.txt.zip" gets application/zip because .zip is checked before
                // .txt, and .mp3 files get audio/x-wav.
                if (strPath.contains(".doc") || strPath.contains(".docx")) {
                    intent.setDataAndType(photoUri, "application/*")
                } else if (strPath.contains(".pdf")) {
                    intent.setDataAndType(photoUri, "application/pdf")
                } else if (strPath.contains(".ppt") || strPath.contains(".pptx")) {
                    intent.setDataAndType(photoUri, "application/vnd.ms-powerpoint")
                } else if (strPath.contains(".xls") || strPath.contains(".xlsx")) {
                    intent.setDataAndType(photoUri, "application/vnd.ms-excel")
                } else if (strPath.contains(".zip") || strPath.contains(".rar")) {
                    // A path that contains both .zip and .rar is typed as zip.
                    intent.setDataAndType(photoUri, if (strPath.contains(".zip")) "application/zip" else "application/x-rar-compressed")
                } else if (strPath.contains(".rtf")) {
                    intent.setDataAndType(photoUri, "application/rtf")
                } else if (strPath.contains(".wav") || strPath.contains(".mp3")) {
                    intent.setDataAndType(photoUri, "audio/x-wav")
                } else if (strPath.contains(".gif")) {
                    intent.setDataAndType(photoUri, "image/gif")
                } else if (strPath.contains(".jpg") || strPath.contains(".jpeg") || strPath.contains(".png")) {
                    intent.setDataAndType(photoUri, "image/*")
                } else if (strPath.contains(".txt")) {
                    intent.setDataAndType(photoUri, "text/plain")
                } else if (strPath.contains(".3gp")
                        || strPath.contains(".mpg")
                        || strPath.contains(".mpeg")
                        || strPath.contains(".mpe")
                        || strPath.contains(".mp4")
                        || strPath.contains(".avi")
                ) {
                    intent.setDataAndType(photoUri, "video/*")
                } else {
                    // Unmatched paths get the wildcard type, so any viewer may offer to open them.
                    intent.setDataAndType(photoUri, "*/*")
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When no app matches, resolveActivity returns null and the method returns quietly
                // instead of letting startActivity throw.
                if (intent.resolveActivity(fragment!!.context!!.packageManager) == null) {
                    return
                }
                fragment?.startActivity(intent)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * The tapped message reaches ImagePreviewActivity through MochaSDKManager.messageClick, not
     * the intent; the only extra is the play_video flag.
     */
    fun openImagePreview(message: Message, position: Int, viewShared: View, isOpenGallery: Boolean = false) {
        fragment?.let {
            MochaSDKManager.getInstance().messageClick = message
            // The source view is named by the file path. makeSceneTransitionAnimation maps that
            // view to packetId, the name the preview screen's shared view is matched on.
            ViewCompat.setTransitionName(viewShared, message.filePath)
            val i = Intent(it.requireActivity(), ImagePreviewActivity::class.java)
            i.putExtra("play_video", isOpenGallery)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    it.requireActivity(),
                    viewShared, message.packetId
            )
            it.startActivity(i, options.toBundle())
        }
    }

    fun openSetting() {
        fragment?.run {
            if (activity is MainChatActivity) {
                (activity as MainChatActivity).addFragmentWithSlide(
                        ConversationSettingFragment.newInstance(conversationKey),
                        true
                )
            }
        }
    }

    fun addMemberToGroup() {
        fragment?.hideKeyboard()
        fragment?.let {
            if (fragment!!.activity is MainChatActivity) {
                (fragment!!.activity as MainChatActivity).addFragmentWithSlide(
                        ContactFragment.newInstance(
                                3,
                                it.conversationKey
                        ), true)
            }
        }
    }

    /**
     * A null or empty key returns after hiding the keyboard. Otherwise the activity's main view
     * model switches to that conversation instead of pushing a fragment.
     */
    fun openChat(conversationKey: String?) {
        fragment?.hideKeyboard()
        if (conversationKey.isNullOrEmpty()) {
            return
        }
        fragment?.let {
            if (fragment!!.activity is MainChatActivity) {
                (fragment!!.activity as MainChatActivity).mainViewModel
                        .showConversation(conversationKey)
            }
        }
    }

    fun openSettingPersonal() {
        fragment?.run {
            if (activity is MainChatActivity) {
                // The sticky HideConversationEvent is removed before personal settings open, so a
                // subscriber that registers later does not receive the old event.
                EventBus.getDefault()
                        .removeStickyEvent(HideConversationEvent::class.java)
                (activity as MainChatActivity).addFragmentWithSlide(
                        ConversationSettingPersonalFragment.newInstance(conversationKey),
                        true
                )
            }
        }
    }

    fun openProfileUser() {
        fragment?.run {
            // Only conversations of type 0 open a profile. The phone number is read from the
            // conversation and may be null, and it is passed on as it is.
            if (currentConversation != null && currentConversation!!.type == 0) {
                var phoneNumber: PhoneNumber? = null
                if (currentConversation != null) {
                    phoneNumber = currentConversation!!
                            .getPhoneNumber(requireContext())
                }
                activity.openProfileUserScreen(phoneNumber)
            }
        }
    }

    /**
     * The survey is identified by the thread message's fileId together with its conversationKey.
     */
    fun openSurveyDetail(threadMessage: Message) {
        fragment?.run {
            if (activity is MainChatActivity) {
                (activity as MainChatActivity).addFragmentWithSlide(
                        SelectSurveyFragment.newInstance(
                                threadMessage.fileId,
                                threadMessage.conversationKey
                        ),
                        true
                )
            }
        }

    }
}
