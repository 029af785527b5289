/*
 * Shows the top-level settings menu with five rows and opens the matching settings fragment when
 * one is tapped. Each row's click goes to onClick, which passes a new fragment instance to the
 * hosting MainChatActivity through addFragmentWithSlide. Unlike the screens it opens through
 * BaseSettingFragment, it extends BaseFragmentFullScreen directly, so it keeps that class's inset
 * handling.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.os.Bundle
import android.view.View
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.MainChatActivity

class MainSettingFragment : BaseFragmentFullScreen() {

    companion object {
        fun newInstance(): MainSettingFragment {
            // The arguments are an empty Bundle, so no options are passed.
            val args = Bundle()
            val fragment = MainSettingFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_main_setting
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        view.findViewById<View>(R.id.notification).setOnClickListener(this)
        view.findViewById<View>(R.id.privacy).setOnClickListener(this)
        view.findViewById<View>(R.id.callAndMessage).setOnClickListener(this)
        view.findViewById<View>(R.id.media).setOnClickListener(this)
        view.findViewById<View>(R.id.hideConversation).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The base click handling runs for every click before the host check.
        super.onClick(v)
        val activity = activity
        // Clicks are ignored unless the host is a MainChatActivity, including when the fragment is
        // detached and activity is null.
        if (activity != null && activity is MainChatActivity) {
            when (v.id) {
                R.id.notification -> {
                    // Each tap builds a new instance through newInstance.
                    activity.addFragmentWithSlide(NotificationSettingFragment.newInstance())
                }
                R.id.privacy -> {
                    activity.addFragmentWithSlide(PrivacySettingFragment.newInstance())
                }
                R.id.callAndMessage -> {
                    activity.addFragmentWithSlide(CallMessageSettingFragment.newInstance())
                }
                R.id.media -> {
                    activity.addFragmentWithSlide(MediaSettingFragment.newInstance())
                }
                R.id.hideConversation -> {
                    activity.addFragmentWithSlide(PinCodeHideConversationSetting.newInstance())
                }
            }
        }
    }
}
