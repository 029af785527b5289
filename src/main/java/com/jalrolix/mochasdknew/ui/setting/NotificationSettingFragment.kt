/*
 * Shows and edits notification settings: a master "notify all" toggle plus new-user, sound,
 * vibrate and message-preview toggles. onCreate obtains the settings preferences, and initView
 * then binds the views, registers this fragment as their click listener and loads the stored
 * values. Loading runs on the AppExecutors dispatcher and then applies the switches on Main. Each
 * click flips an in-memory field, persists it through settingHandler.saveValue and re-syncs its
 * switch. The stored "notification_all" long drives bindNotificationAll, which uses
 * setStateViewNotification to enable or dim the dependent rows.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationSettingFragment : BaseFragmentFullScreen() {

    private lateinit var settingPreference: SharedPreferences

    internal val settingHandler: SettingHandler by lazy {
        // Falls back to the SDK manager's context when the fragment is not attached; the !! throws
        // if that context is null too.
        SettingHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!)
    }

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_notification_setting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run before initView, whose coroutine reads settingPreference; the lateinit would
        // throw otherwise.
        settingPreference =
            SharePreferenceUtil.getInstance(requireContext()).settingPreferences
    }

    /**
     * Every lateinit view field is assigned here, so bindNotificationAll and onClick only work
     * after this point.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_notification)
        viewNotifyAll = view.findViewById<ConstraintLayout>(R.id.notification)
        viewNotifyNewUser = view.findViewById<ConstraintLayout>(R.id.notificationNewUser)
        viewSound = view.findViewById<ConstraintLayout>(R.id.soundMessage)
        viewVibrate = view.findViewById<ConstraintLayout>(R.id.vibrateMessage)
        swNotificationAll = view.findViewById<SwitchCompat>(R.id.swNotification)
        swNewUser = view.findViewById<SwitchCompat>(R.id.swNewUser)
        swSound = view.findViewById<SwitchCompat>(R.id.swSound)
        swVibrate = view.findViewById<SwitchCompat>(R.id.swVibrate)
        swPreviewMessage = view.findViewById<SwitchCompat>(R.id.swPreviewMessage)
        previewMessage = view.findViewById<ConstraintLayout>(R.id.previewMessage)
        tvDesNotificationAll = view.findViewById<AppCompatTextView>(R.id.tvDesNotification)
        tvTitleNotificationAll = view.findViewById<AppCompatTextView>(R.id.titleNotification)

        viewNotifyAll.setOnClickListener(this)
        viewNotifyNewUser.setOnClickListener(this)
        viewSound.setOnClickListener(this)
        viewVibrate.setOnClickListener(this)
        previewMessage.setOnClickListener(this)
        viewNotifyNewUser.visibility = View.VISIBLE
        previewMessage.visibility = View.VISIBLE

        // Absent keys give -1 for the master value (treated as on) and true for the three
        // booleans. Until this read finishes, the fields keep their initializer values.
        fragmentScope.launch(AppExecutors.instance.dispatcher) {
            currentNotificationAll =
                settingPreference.getLong("notification_all", -1L)
            valueNotifyNewUser =
                settingPreference.getBoolean("new_user_notification", true)
            valueSound =
                settingPreference.getBoolean("message_notification_sound", true)
            valueVibrate =
                settingPreference.getBoolean("message_notification_vibrate", true)
            launch(Dispatchers.Main) {
                bindNotificationAll()
                swNewUser.isChecked = valueNotifyNewUser
                swSound.isChecked = valueSound
                swVibrate.isChecked = valueVibrate
                // The preview state comes from settingHandler rather than settingPreference, and
                // it counts as on only when it is exactly 1.
                swPreviewMessage.isChecked = settingHandler.previewMessageNotification == 1
            }
        }
    }

    private var currentNotificationAll = -1L; // if current <0  turn on; if current = 0 turn off; else off until that time

    internal var valueNotifyNewUser = true

    internal var valueSound = true

    internal var valueVibrate = true

    private lateinit var swNotificationAll: SwitchCompat

    private lateinit var tvDesNotificationAll: AppCompatTextView

    private lateinit var tvTitleNotificationAll: AppCompatTextView

    internal lateinit var swNewUser: SwitchCompat

    internal lateinit var swSound: SwitchCompat

    internal lateinit var swVibrate: SwitchCompat

    internal lateinit var swPreviewMessage: SwitchCompat

    private lateinit var viewNotifyAll: ConstraintLayout

    private lateinit var viewNotifyNewUser: ConstraintLayout

    private lateinit var viewSound: ConstraintLayout

    private lateinit var viewVibrate: ConstraintLayout

    private lateinit var previewMessage: ConstraintLayout

    /**
     * If the system has notifications turned off for the app, the switches are left alone and
     * every row, master included, is disabled. Otherwise the stored value picks one of three
     * states. A value of 0 means off indefinitely. A future timestamp means off with a timed
     * restore. Any negative value or past timestamp means on.
     */
    internal fun bindNotificationAll() {
        if (NotificationManagerCompat.from(
                requireContext()
            ).areNotificationsEnabled()
        ) {
            if (currentNotificationAll == 0L) {
                swNotificationAll.isChecked = false
                tvDesNotificationAll.setText(R.string.ms_until_turn_on)
                setStateViewNotification(false)
                tvTitleNotificationAll.text = getString(R.string.ms_setting_off_notify_2)
                tvDesNotificationAll.visibility = View.GONE
            } else if (currentNotificationAll > 0 && currentNotificationAll - TimerHelper.getCurrentTime() > 0) {
                swNotificationAll.isChecked = false
                tvDesNotificationAll
                    .text = Utils.getTimeOnNotification(
                    requireContext(),
                    currentNotificationAll
                )
                swNotificationAll.postDelayed({
                    // The view check skips the update when the callback fires after the fragment's
                    // view is gone. The restore only resets the in-memory value to -1 and does not
                    // save it.
                    if (view != null && settingHandler.isOnNotificationAll()) {
                        currentNotificationAll = -1
                        swNotificationAll.isChecked = true
                        tvDesNotificationAll.setText(R.string.ms_setting_on_notify)
                        tvTitleNotificationAll.text = getString(R.string.ms_setting_on_notify)
                        setStateViewNotification(true)
                    }
                }, currentNotificationAll - TimerHelper.getCurrentTime())
                setStateViewNotification(false)
                tvTitleNotificationAll.text = getString(R.string.ms_setting_off_notify_2)
            } else {
                swNotificationAll.isChecked = true
                tvTitleNotificationAll.text = getString(R.string.ms_setting_on_notify)
                setStateViewNotification(true)
            }
        } else {
            // Passing false for keepNotifyAllState also disables the master row, so it cannot be
            // toggled while system notifications are off.
            setStateViewNotification(on = false, keepNotifyAllState = false)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {

            R.id.notification -> {
                // Any negative value becomes 0 (off indefinitely). Anything else, including a
                // pending future timestamp, becomes -1 (on). The value is saved first and then
                // re-rendered.
                if (currentNotificationAll < 0) {
                    currentNotificationAll = 0
                    saveSettingNotificationAll()
                    bindNotificationAll()
                } else {
                    currentNotificationAll = -1
                    saveSettingNotificationAll()
                    bindNotificationAll()
                }
            }

            R.id.notificationNewUser -> {
                // Each boolean toggle follows the same pattern: flip the field, save it under the
                // same key initView reads, then set the switch from the field.
                valueNotifyNewUser = !valueNotifyNewUser
                settingHandler.saveValue(
                    "new_user_notification",
                    valueNotifyNewUser
                )

                swNewUser.isChecked = valueNotifyNewUser
            }

            R.id.soundMessage -> {
                valueSound = !valueSound
                settingHandler.saveValue("message_notification_sound", valueSound)
                swSound.isChecked = valueSound
            }

            R.id.vibrateMessage -> {
                valueVibrate = !valueVibrate
                settingHandler.saveValue("message_notification_vibrate", valueVibrate)
                swVibrate.isChecked = valueVibrate
            }

            R.id.previewMessage -> {
                // Flips between 1 and 0; any value other than 1 becomes 1.
                settingHandler.previewMessageNotification =
                    if (settingHandler.previewMessageNotification == 1) 0 else 1
                swPreviewMessage.isChecked = settingHandler.previewMessageNotification == 1
            }


        }
    }

    /**
     * Saves a Long under the same key that initView reads with getLong, so a negative, zero or
     * timestamp value round-trips unchanged.
     */
    private fun saveSettingNotificationAll() =
        settingHandler.saveValue(
            "notification_all",
            currentNotificationAll
        )

    // The "notify all" row itself is only changed when keepNotifyAllState is false
    private fun setStateViewNotification(on: Boolean, keepNotifyAllState: Boolean = true) {
        if (!keepNotifyAllState) {
            viewNotifyAll.apply {
                isEnabled = on
                alpha = if (on) 1f else 0.2f
            }
        }
        // Disabled rows are drawn at 0.2 alpha, and because a disabled view does not perform
        // clicks, their onClick branches are not reached.
        viewNotifyNewUser.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }
        viewSound.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }
        viewVibrate.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }

        // Vibrate and new-user are set a second time with the same values, so these repeats leave
        // the state as it already is.
        viewVibrate.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }

        viewNotifyNewUser.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }

        previewMessage.apply {
            isEnabled = on
            alpha = if (on) 1f else 0.2f
        }
    }

    companion object {
        /**
         * Takes no arguments; all state is loaded from preferences and settingHandler once the
         * view is created.
         */
        fun newInstance() = NotificationSettingFragment()
    }
}
