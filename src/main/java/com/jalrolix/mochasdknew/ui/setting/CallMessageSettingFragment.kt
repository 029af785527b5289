/*
 * Shows and edits the call and message settings: sending with the Enter key, font size, and a
 * delete-data confirmation. initView binds the rows and reads the stored values off the main
 * thread into enterKey and fontSize. onClick then changes those fields and saves them through
 * SettingHandler. The font label is always derived from fontSize by getTextFontSize, so the field
 * must be updated before the label is refreshed.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CallMessageSettingFragment: BaseSettingFragment() {

    companion object {
        fun newInstance(): CallMessageSettingFragment {
            return CallMessageSettingFragment()
        }
    }

    /**
     * Stored size code, 0 by default, which shows as medium.
     */
    private var fontSize = 0
    lateinit var swEnterKeyboard: SwitchCompat
    lateinit var tvFoneSize: AppCompatTextView
    var enterKey = false
    private val settingHandler: SettingHandler by lazy {
        SettingHandler.getInstance(requireContext())
    }

    /**
     * Uses the SDK manager's context when the fragment has none, and if both are null the !!
     * throws.
     */
    private val settingPref: SharedPreferences by lazy {
        context.let {
            SharePreferenceUtil.getInstance(it ?: MochaSDKManager.getInstance().context!!)
        }.settingPreferences
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_call_message_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // The fragment itself handles clicks on all three rows, and onClick dispatches them by
        // view id.
        view.findViewById<View>(R.id.enterKeyboard).setOnClickListener(this)
        view.findViewById<View>(R.id.viewFontSize).setOnClickListener(this)
        view.findViewById<View>(R.id.viewDeleteData).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)
            .setText(R.string.ms_call_and_message)
        tvFoneSize = view.findViewById(R.id.tvFontSize)
        swEnterKeyboard = view.findViewById(R.id.swEnterKeyBoard)

        // Read saved settings in the background, then show them on the main thread
        getFragmentScope().launch(context = AppExecutors.getInstance().dispatcher) {
            enterKey = settingPref.getBoolean(
                "enter_in_keyboard",
                false
            )
            fontSize = settingPref.getInt("font_size", 0)
            // This nested launch is a child of the fragment scope, so it is cancelled with it, and
            // only the view updates run on Main.
            launch(context = Dispatchers.Main) {
                tvFoneSize.text = getTextFontSize()
                swEnterKeyboard.isChecked = enterKey
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.viewFontSize -> {
                fragmentManager?.let {
                    // The dialog returns the picked size to listener as Any, which is cast to Int,
                    // stored in fontSize, shown, then saved.
                    val dialog = OptionTurnOfNotificationDialog.newInstance(1)
                    dialog.listener = { any ->
                        val select = any as Int
                        fontSize = select
                        tvFoneSize.text = getTextFontSize()
                        SettingHandler.getInstance(dialog.context?: MochaSDKManager.getInstance().context!!).saveFontSize(select)
                    }
                    dialog.show(it, "Select font size dialog")
                }
            }
            R.id.enterKeyboard -> {
                // Toggles the in-memory value, saves it, then syncs the switch, so the switch
                // follows the field rather than its own state.
                enterKey = !enterKey
                settingHandler.saveValue("enter_in_keyboard", enterKey)
                swEnterKeyboard.isChecked = enterKey
            }
            R.id.viewDeleteData -> {
                fragmentManager?.let {
                    // Only shows the confirmation: the delete label is on the negative button, the
                    // come-back label is on the positive one, and no result handler is attached
                    // here.
                    DialogConfirm.Builder()
                        .setMessage(getString(R.string.ms_msg_confirm_delete_data))
                        .setUseHtml(true)
                        .setButtonNegative(R.string.ms_delete)
                        .setButtonPositive(R.string.ms_come_back)
                        .setTitle(getString(R.string.ms_delete_data))
                        .show(it)
                }
            }
        }
    }

    /**
     * Maps the size code to a label: -2 gives small, 0 gives medium, and any other value, for
     * example 2 or -1, gives large.
     */
    private fun getTextFontSize(): String {
        return  when(fontSize){
            -2 -> {
                getString(R.string.ms_small)
            }
            0 -> {
                getString(R.string.ms_medium)
            }
            else -> {
                getString(R.string.ms_large)
            }
        }
    }
}
