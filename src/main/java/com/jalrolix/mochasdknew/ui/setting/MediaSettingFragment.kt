/*
 * Shows the media settings screen by reusing the notification settings layout. Two of its rows are
 * relabelled for voice-sticker autoplay and HD images, and the sound and vibrate rows are hidden.
 * initView binds the two switches and registers the row clicks. onViewCreated then loads the
 * stored 0/1 values from SettingHandler on a background dispatcher and applies them to the
 * switches on the main thread. onClick flips one stored value and resyncs its switch.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.jalrolix.core.AppExecutors
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.SettingHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaSettingFragment : BaseSettingFragment() {
    /**
     * Resolved on first use because requireContext() throws before the fragment is attached; every
     * read and write below goes through this one instance.
     */
    private val settingHandler: SettingHandler by lazy { SettingHandler.getInstance(requireContext()) }
    /**
     * Assigned in initView; touching either switch before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var swImageHd: SwitchCompat
    lateinit var swPlaySticker: SwitchCompat
    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_notification_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView(
        rootView: View,
        savedInstanceState: Bundle?
    ) {
        super.initView(rootView, savedInstanceState)
        rootView.findViewById<AppCompatTextView>(R.id.tvTitleToolbar).setText(R.string.ms_media)

        rootView.findViewById<AppCompatTextView>(R.id.titleNotification)
            .setText(R.string.ms_play_voice_sticker)
        rootView.findViewById<AppCompatTextView>(R.id.tvDesNotification)
            .setText(R.string.ms_play_voice_sticker_des)

        rootView.findViewById<AppCompatTextView>(R.id.titleNewUser)
            .setText(R.string.ms_setting_image_hd)
        rootView.findViewById<AppCompatTextView>(R.id.newUserDes)
            .setText(R.string.ms_setting_image_hd_des)
        // Forced visible so the HD image row shows whatever the layout's default visibility for it
        // is.
        rootView.findViewById<View>(R.id.notificationNewUser).visibility = View.VISIBLE

        swPlaySticker =
            rootView.findViewById<SwitchCompat>(R.id.swNotification)
        swImageHd = rootView.findViewById<SwitchCompat>(R.id.swNewUser)
        rootView.findViewById<View>(R.id.soundMessage).visibility = View.GONE
        rootView.findViewById<View>(R.id.vibrateMessage).visibility = View.GONE
        // Clicks are taken on the whole rows, not on the switches, and onClick branches on exactly
        // these two row ids.
        rootView.findViewById<View>(R.id.notification).setOnClickListener(this)
        rootView.findViewById<View>(R.id.notificationNewUser).setOnClickListener(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read the stored settings off the main thread, then update the switches on it.
        fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
            val valueSendImage = settingHandler.imageHdValue
            val valuePlaySticker = settingHandler.autoPlaySoundSticker
            launch(Dispatchers.Main) {
                // Only a stored 1 checks a switch; 0 or any other value leaves it unchecked.
                swImageHd.isChecked = valueSendImage == 1
                swPlaySticker.isChecked = valuePlaySticker == 1
            }
        }

    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.notification -> {
                // Any value other than 0, such as 1 or an unexpected 2, becomes 0, and 0 becomes
                // 1. The switch is then set from the value read back, so it matches what was
                // stored rather than the tap.
                settingHandler.autoPlaySoundSticker =
                    if (settingHandler.autoPlaySoundSticker == 0) 1 else 0
                swPlaySticker.isChecked = settingHandler.autoPlaySoundSticker == 1
            }

            R.id.notificationNewUser -> {
                settingHandler.imageHdValue =
                    if (settingHandler.imageHdValue == 0) 1 else 0
                swImageHd.isChecked = settingHandler.imageHdValue == 1
            }
        }
    }



    companion object {

        fun newInstance(): MediaSettingFragment {
            return MediaSettingFragment()
        }
    }

}
