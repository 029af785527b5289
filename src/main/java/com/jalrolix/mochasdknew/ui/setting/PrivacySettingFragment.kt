/*
 * Shows a privacy screen with one switch that controls whether the seen state is sent, stored
 * under the send_seen key. initView loads the saved value on a background dispatcher and applies
 * it on the main thread. onClick flips the value, saves it through SettingHandler and updates the
 * switch. isSendSeenChanged keeps a late load from undoing a tap made before it finished.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.SettingHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivacySettingFragment : BaseSettingFragment() {
    private lateinit var swSendSeenState: SwitchCompat
    var isSendSeen: Boolean = true
    private var isSendSeenChanged: Boolean = false
    /**
     * Resolved on first use, which happens inside the background coroutine, so requireContext must
     * still succeed at that moment.
     */
    private val sharedPreferencesSetting: SharedPreferences by lazy {
        SharePreferenceUtil.getInstance(requireContext()).settingPreferences
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_setting_privacy
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        swSendSeenState = view.findViewById(R.id.swSendSeen)
        tvTitleToolbar.setText(R.string.ms_privacy)
        view.findViewById<View>(R.id.viewSendSeen).setOnClickListener(this)

        fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
            val savedSendSeen =
                sharedPreferencesSetting.getBoolean("send_seen", true)
            launch(Dispatchers.Main) {
                // Example: the user taps before the read returns, so isSendSeen goes from true to
                // false and is saved. The read then yields the old true, but the flag is set, so
                // the switch stays false.
                if (!isSendSeenChanged) isSendSeen = savedSendSeen
                swSendSeenState.isChecked = isSendSeen
            }
        }

    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.viewSendSeen -> {
                isSendSeenChanged = true
                isSendSeen = !isSendSeen
                SettingHandler.getInstance(requireContext())
                    .saveValue("send_seen", isSendSeen)
                swSendSeenState.isChecked = isSendSeen
            }
        }
    }

    companion object {
        fun newInstance(): PrivacySettingFragment {
            return PrivacySettingFragment()
        }
    }
}
