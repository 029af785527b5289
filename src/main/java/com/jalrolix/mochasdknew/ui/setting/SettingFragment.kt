/*
 * Shows the settings screen. initView makes this fragment the click listener for the back icon and
 * for each settings row. onClick maps the clicked view's id to a new sub-screen fragment and adds
 * it through the hosting MainChatActivity with a slide. Clicks do nothing when the fragment is
 * detached or hosted by any other activity.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.backup_message.BackupMessageFragment
import com.jalrolix.mochasdknew.ui.blocked_chat.BlockedChatFragment
import com.jalrolix.mochasdknew.ui.saved_messages.SavedMessageFragment

class SettingFragment : BaseFragmentFullScreen() {

    /**
     * initView expects this layout to contain the app bar, the toolbar title, the back icon and
     * every settings row id it looks up.
     */
    override fun getViewLayoutId(): Int = R.layout.ms_fragment_setting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * This fragment is passed to setOnClickListener as the View.OnClickListener. Only the title
     * lookup uses a safe call, so any other id missing from the layout throws when its listener is
     * set.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.apply {
            setAppBar(findViewById<ViewGroup>(R.id.appBar))
            findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_setting)
            findViewById<View>(R.id.icBackToolbar).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.viewSavedMessages).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.viewBlockedChat).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.media).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.hideConversation).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.notification).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.privacy).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.callAndMessage).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.media).setOnClickListener(this@SettingFragment)
            findViewById<View>(R.id.backupMessage).setOnClickListener(this@SettingFragment)
        }
    }

    /**
     * Inside apply the receiver is the activity, so addFragmentWithSlide is the MainChatActivity
     * method reached through the smart cast. An id with no branch falls through and is ignored.
     */
    override fun onClick(v: View) {
        activity?.apply {
            if (this is MainChatActivity) {
                when (v.id) {
                    R.id.icBackToolbar -> {
                        // The back icon does not remove anything itself; it hands off to the
                        // activity's own back handling.
                        activity?.onBackPressed()
                    }
                    R.id.notification -> {
                        addFragmentWithSlide(
                            NotificationSettingFragment.newInstance()
                        )
                    }
                    R.id.privacy -> {
                        addFragmentWithSlide(
                            PrivacySettingFragment.newInstance()
                        )
                    }
                    R.id.callAndMessage -> {
                        addFragmentWithSlide(
                            CallMessageSettingFragment.newInstance()
                        )
                    }
                    R.id.media -> {
                        addFragmentWithSlide(
                            MediaSettingFragment.newInstance()
                        )
                    }
                    R.id.hideConversation -> {
                        addFragmentWithSlide(
                            PinCodeHideConversationSetting.newInstance()
                        )
                    }
                    R.id.viewSavedMessages -> {
                        addFragmentWithSlide(
                            SavedMessageFragment.newInstance()
                        )
                    }
                    R.id.viewBlockedChat -> {
                        addFragmentWithSlide(
                            BlockedChatFragment.newInstance()
                        )
                    }
                    R.id.backupMessage -> {
                        addFragmentWithSlide(
                            BackupMessageFragment.newInstance()
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * An empty bundle is attached, so this fragment's arguments are never null.
         */
        fun newInstance(): SettingFragment {
            val bundle = Bundle()
            val homeChatFragment = SettingFragment()
            homeChatFragment.arguments = bundle
            return homeChatFragment
        }
    }

}
