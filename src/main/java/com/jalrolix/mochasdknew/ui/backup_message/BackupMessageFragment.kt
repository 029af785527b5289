/*
 * Runs the chat backup settings screen. It shows the last backup time, the auto-backup frequency
 * and the allowed network, all read from an encrypted preference store, and it starts or cancels a
 * backup through BackupManager. The fragment passes itself to BackupManager.doBackup as the
 * DBExporter.BackupProgressListener, so the start, progress, completion and failure callbacks
 * drive the progress bar, the status text and the error label. Each callback first checks that the
 * activity is alive and posts its view changes through Utils.runOnUiThread. isBackingUp turns the
 * backup action into a start/cancel toggle, and isCancelByUser stops the result callbacks from
 * updating the screen after a user cancel.
 */
package com.jalrolix.mochasdknew.ui.backup_message

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.backup_restore.backup.BackupManager
import com.jalrolix.mochasdknew.backup_restore.backup.DBExporter
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.dialog.DialogOptionBackupFrequency
import com.jalrolix.mochasdknew.ui.dialog.DialogOptionBackupVia
import com.jalrolix.mochasdknew.ui.dialog.ExplainFuncDialog
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.convertToLastTimeBackup
import com.jalrolix.mochasdknew.util.toPx
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.util.Log
import com.jalrolix.util.LogDebugHelper

class BackupMessageFragment : BaseFragmentFullScreen(), DBExporter.BackupProgressListener {

    private var tvBackupError: AppCompatTextView? = null
    private var tvDescLastTimeBackup: AppCompatTextView? = null
    private var tvBackupFrequency: AppCompatTextView? = null
    private var tvBackupVia: AppCompatTextView? = null
    private var tvDescBackupDrive: AppCompatTextView? = null
    private var progressBackup: ProgressBar? = null
    private var btnBackup: AppCompatTextView? = null
    private var icExplainBackup: AppCompatImageView? = null
    /**
     * True from the moment doBackup starts a backup until resetStateViewBackup clears it. While it
     * is true, another doBackup call cancels the backup instead of starting a second one.
     */
    private var isBackingUp = false
    /**
     * Set just before a user-initiated cancel, and cleared only when the next backup starts. While
     * set, onBackupComplete and both onBackupFail variants skip their UI work.
     */
    private var isCancelByUser = false
    private var isRequestBackup = false
    private var viewLastTimeBackup: View? = null
    /**
     * Nothing shown here sets this to true, so the Drive row currently always takes the
     * showDialogEmail branch.
     */
    private var hasPermissionGoogleDrive = false
    /**
     * Read from the "ms_key_data" argument and passed unchanged to BackupManager.doBackup. It
     * stays 0 when there are no arguments.
     */
    private var syncDesktop = 0

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_backup_message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        setAppBar(view.findViewById(R.id.appBar))
        tvBackupError = view.findViewById(R.id.tvBackupError)
        tvDescLastTimeBackup = view.findViewById(R.id.tvDescLastTimeBackup)
        tvBackupFrequency = view.findViewById(R.id.tvBackupFrequency)
        tvBackupVia = view.findViewById(R.id.tvBackupVia)
        tvDescBackupDrive = view.findViewById(R.id.tvDescBackupDrive)
        progressBackup = view.findViewById(R.id.progressBackup)
        btnBackup = view.findViewById(R.id.btnBackup)
        icExplainBackup = view.findViewById(R.id.icExplainBackup)

        view.findViewById<TextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_backup_message)

        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)
        view.findViewById<View>(R.id.viewLastTimeBackup).setOnClickListener(this)
        view.findViewById<View>(R.id.viewAutoBackup).setOnClickListener(this)
        view.findViewById<View>(R.id.viewBackupVia).setOnClickListener(this)
        view.findViewById<View>(R.id.viewBackupDrive).setOnClickListener(this)
        btnBackup?.setOnClickListener(this)
        icExplainBackup?.setOnClickListener(this)

        // Bundle.getInt returns 0 when the key is missing, so a fragment built without newInstance
        // behaves like syncDesktop = 0.
        arguments?.let {
            syncDesktop = it.getInt("ms_key_data")
        }

        requireContext().also {
            // The defaults apply until the user picks something: Wi-Fi only is true, auto type 1
            // shows as daily in updateAutoBackupView, and a last time of 0 shows as "never".
            val preference = EncryptSharePreferenceUtil.getInstance(it)
            val onlyWifi = preference.getBoolean("ms_backup_setting_network_only_wifi", true)
            val autoBackupType = preference.getInt("ms_backup_setting_auto_type", 1)

            val lastTimeBackup = preference.getLong("ms_backup_last_time", 0)
            updateLastTimeBackup(lastTimeBackup)
            updateAutoBackupView(autoBackupType)
            updateNetworkBackupView(onlyWifi)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Cancels any running backup when the fragment is destroyed, because this fragment is the
     * listener that would otherwise keep receiving its callbacks.
     */
    override fun onDestroy() {
        BackupManager.cancelBackup()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        // Clicks are handled only when the host is MainChatActivity; under any other host every
        // click is ignored.
        activity?.let {
            if (it !is MainChatActivity) return
            when (v.id) {
                R.id.icBackToolbar -> {
                    activity?.onBackPressed()
                }
                R.id.viewLastTimeBackup -> {

                }
                R.id.icExplainBackup -> {
                    // The icon's on-screen y (location[1]) and its height go to the dialog. The
                    // dialog is shown on fragmentManager, or on childFragmentManager when that is
                    // null.
                    icExplainBackup?.let { ic ->
                        val location = IntArray(2)
                        ic.getLocationOnScreen(location)
                        val content = getString(R.string.ms_hint_backup_message, MochaSDKManager.getInstance().applicationName)
                        ExplainFuncDialog.newInstance(content, location[1], ic.height).show(fragmentManager
                                ?: childFragmentManager, "ExplainFuncDialog")
                    }
                }
                // The chosen option is saved under the same key initView reads, then the label is
                // refreshed. The dialog's own activity serves as the preference context.
                R.id.viewAutoBackup -> {
                    fragmentManager?.also { fm ->
                        DialogOptionBackupFrequency.newInstance().also { dialog ->
                            dialog.listener = { option: Int ->
                                EncryptSharePreferenceUtil.getInstance(dialog.requireActivity())
                                        .putInt("ms_backup_setting_auto_type", option)
                                updateAutoBackupView(option)
                            }
                        }.show(fm, DialogOptionBackupFrequency::class.java.canonicalName)
                    }
                }
                R.id.viewBackupVia -> {
                    fragmentManager?.also { fm ->
                        DialogOptionBackupVia.newInstance().also { dialog ->
                            dialog.listener = { onlyWifi: Boolean ->
                                EncryptSharePreferenceUtil.getInstance(dialog.requireActivity())
                                        .putBoolean("ms_backup_setting_network_only_wifi", onlyWifi)
                                updateNetworkBackupView(onlyWifi)
                            }
                        }.show(fm, DialogOptionBackupVia::class.java.canonicalName)
                    }
                }
                // Both branches only log right now.
                R.id.viewBackupDrive -> {
                    if (hasPermissionGoogleDrive) {
                        showDialogSwitchAccount()
                    } else {
                        showDialogEmail()
                    }
                }
                // The checks run in order. With no connection, a toast is shown and nothing else
                // happens. With Wi-Fi-only set and a "MOBILE" connection, a confirmation dialog
                // appears instead. Otherwise the error label is hidden and the backup starts. For
                // example, with Wi-Fi-only off on mobile data, the backup starts at once.
                R.id.btnBackup -> {
                    if (!CoreUtils.isOnline(it)) {
                        ToastUtils.showToast(it, R.string.ms_no_internet_connection)
                        return
                    }
                    val isBackupOnlyWifi = EncryptSharePreferenceUtil.getInstance(it).getBoolean("ms_backup_setting_network_only_wifi", true)
                    if (!(isBackupOnlyWifi && LogDebugHelper.checkTypeConnection(it) == "MOBILE")) {
                        showViewError(false)
                        doBackup()
                    } else {
                        showDialogWarningMobileNetworkBackup()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Visibility changes only when it differs from the requested state, so repeated calls leave
     * the margin alone. The top margin is written into the error label's own params object (0 when
     * shown, 15 converted with toPx when hidden), and that object is then also set on
     * viewLastTimeBackup.
     */
    private fun showViewError(isShow: Boolean) {
        if (isShow) {
            tvBackupError?.let { tv ->
                if (tv.visibility == View.GONE) {
                    tv.visibility = View.VISIBLE
                    val lp = tv.layoutParams as LinearLayoutCompat.LayoutParams
                    lp.topMargin = 0
                    viewLastTimeBackup?.layoutParams = lp
                }
            }
        } else {
            tvBackupError?.let { tv ->
                if (tv.visibility == View.VISIBLE) {
                    tv.visibility = View.GONE
                    val lp = tv.layoutParams as LinearLayoutCompat.LayoutParams
                    lp.topMargin = 15f.toPx
                    viewLastTimeBackup?.layoutParams = lp
                }
            }
        }
    }

    /**
     * Maps the stored type to a label: 0 is off, 1 daily, 2 weekly and 3 monthly. Any other value
     * leaves the previous text unchanged.
     */
    internal fun updateAutoBackupView(option: Int) {
        tvBackupFrequency?.let {
            when (option) {
                0 -> it.setText(R.string.ms_backup_frequency_off)
                1 -> it.setText(R.string.ms_backup_frequency_daily)
                2 -> it.setText(R.string.ms_backup_frequency_weekly)
                3 -> it.setText(R.string.ms_backup_frequency_monthly)
            }
        }
    }

    internal fun updateNetworkBackupView(isWifiOnly: Boolean) {
        tvBackupVia?.let {
            if (isWifiOnly) {
                it.setText(R.string.ms_backup_via_wifi)
            } else {
                it.setText(R.string.ms_backup_via_wifi_mobile)
            }
        }
    }

    /**
     * Any value of 0 or less, including the preference default, shows "never". Positive values are
     * formatted with convertToLastTimeBackup.
     */
    private fun updateLastTimeBackup(lastime: Long) {
        if (lastime > 0) {
            tvDescLastTimeBackup?.text = convertToLastTimeBackup(lastime)
        } else {
            tvDescLastTimeBackup?.setText(R.string.ms_backup_never)
        }
    }

    /**
     * Acts as a toggle. When idle, it clears the cancel flag, marks the backup as running, hands
     * this fragment to BackupManager as the listener and shows "0%". When a backup is running, it
     * sets isCancelByUser before cancelBackup, so callbacks arriving after the cancel are ignored.
     * It then restores the saved last time and resets the button.
     */
    private fun doBackup() {
        tvBackupError?.visibility = View.GONE
        if (!isBackingUp) {
            isCancelByUser = false
            isRequestBackup = true
            isBackingUp = true
            BackupManager.doBackup(this, syncDesktop)
            tvDescLastTimeBackup?.text = getString(R.string.ms_backup_message_progress, "0%")
        } else {
            isCancelByUser = true
            BackupManager.cancelBackup()
            val lastime = EncryptSharePreferenceUtil.getInstance(requireActivity())
                    .getLong("ms_backup_last_time", 0)
            updateLastTimeBackup(lastime)
            tvDescLastTimeBackup?.visibility = View.VISIBLE
            resetStateViewBackup()
        }
    }

    /**
     * Replaces the button with the progress bar and zeroes both progress tracks before any percent
     * arrives.
     */
    override fun onStartBackup() {
        if (!isActivityAlive(this)) return
        Utils.runOnUiThread {
            btnBackup?.visibility = View.GONE
            progressBackup?.visibility = View.VISIBLE
            progressBackup?.secondaryProgress = 0
            progressBackup?.progress = 0
        }
    }

    /**
     * Export progress fills the secondary track and upload progress fills the primary one. For
     * example, export at 100 with upload at 40 shows a full secondary bar with 40% primary on top.
     */
    override fun onBackupProgress(percent: Int) {
        if (!isActivityAlive(this)) return
        Utils.runOnUiThread {
            tvDescLastTimeBackup?.text = getString(R.string.ms_backup_message_progress, "$percent%")
            progressBackup?.secondaryProgress = percent
        }
    }

    override fun onBackupUploadProgress(percent: Int) {
        if (!isActivityAlive(this)) return
        Utils.runOnUiThread {
            tvDescLastTimeBackup?.text = getString(R.string.ms_upload_backup_message_progress, "$percent%")
            progressBackup?.progress = percent
        }
    }

    /**
     * The same currentTime value updates both the label and the stored "ms_backup_last_time". The
     * "ms_backup_passed_restore_phase" flag is also set to true. None of this runs after a user
     * cancel.
     */
    override fun onBackupComplete() {
        if (!isActivityAlive(this)) return
        if (isCancelByUser) return
        ToastUtils.showToastSuccess(requireActivity(), R.string.ms_backup_successfully)
        val currentTime = System.currentTimeMillis()
        Utils.runOnUiThread {
            resetStateViewBackup()
            updateLastTimeBackup(currentTime)
        }
        val preference = EncryptSharePreferenceUtil.getInstance(requireActivity())
        preference.putLong("ms_backup_last_time", currentTime)
        preference.putBoolean("ms_backup_passed_restore_phase", true)
    }

    /**
     * Resets the UI and shows the error label unless the user cancelled. Error code 1 is reported
     * through sendIQBackUpError in either case, because that call sits outside the cancel check.
     */
    override fun onBackupFail(errorMsg: String?) {
        if (!isActivityAlive(this)) return
        if (!isCancelByUser) {
            Utils.runOnUiThread {
                resetStateViewBackup()
                val lastime = EncryptSharePreferenceUtil.getInstance(requireActivity())
                        .getLong("ms_backup_last_time", 0)
                updateLastTimeBackup(lastime)
                showBackupFail()
            }
        }
        BackupManager.sendIQBackUpError(1)
    }

    /**
     * Unlike the String variant, nothing runs here after a user cancel, including the error
     * report. Code 0 reports 0 and shows a one-button dialog. Any other code reports 1, adds a
     * toast only for -4 or -3, then shows the error label.
     */
    override fun onBackupFail(errorCode: Int) {
        if (!isActivityAlive(this)) return
        if (!isCancelByUser) {
            Utils.runOnUiThread {
                resetStateViewBackup()
                val lastime = EncryptSharePreferenceUtil.getInstance(requireActivity())
                        .getLong("ms_backup_last_time", 0)
                updateLastTimeBackup(lastime)
            }
            when (errorCode) {
                0 -> {
                    BackupManager.sendIQBackUpError(0)
                    Utils.runOnUiThread {
                        DialogConfirm.Builder()
                                .setTitle(R.string.ms_no_message_2)
                                .setMessage(R.string.ms_msg_no_message_backup)
                                .setButtonPositive(R.string.ms_ok)
                                .setType(1)
                                .show(requireActivity().supportFragmentManager)
                    }
                }
                else -> {
                    BackupManager.sendIQBackUpError(1)
                    Utils.runOnUiThread {
                        when (errorCode) {
                            -4 -> ToastUtils.showToast(requireActivity(), R.string.ms_not_enough_space)
                            -3 -> ToastUtils.showToast(requireActivity(), R.string.ms_error_occur)
                        }
                        showBackupFail()
                    }
                }
            }
        }

    }

    /**
     * Clearing isBackingUp means the next press starts a new backup. INVISIBLE keeps the progress
     * bar's space in the layout while the button returns with its default text.
     */
    private fun resetStateViewBackup() {
        isBackingUp = false
        progressBackup?.visibility = View.INVISIBLE
        btnBackup?.let {
            it.setText(R.string.ms_backup)
            it.visibility = View.VISIBLE
        }
    }

    /**
     * The positive button calls doBackup directly, without repeating the online and network checks
     * made in onClick.
     */
    private fun showDialogWarningMobileNetworkBackup() {
        DialogConfirm.Builder()
                .setTitle(R.string.ms_backup_via_mobile_network)
                .setMessage(R.string.ms_backup_via_mobile_network_message)
                .setButtonPositive(R.string.ms_backup)
                .setButtonNegative(R.string.ms_cancel)
                .setPositiveCallback { doBackup() }
                .show(requireActivity().supportFragmentManager)
    }

    private fun showBackupFail() {
        showViewError(true)
    }

    private fun showDialogSwitchAccount() {
        Log.e(BackupMessageFragment::class.java.canonicalName, "showDialogSwitchAccount")
    }

    private fun showDialogEmail() {
        Log.e(BackupMessageFragment::class.java.canonicalName, "showDialogEmail")
    }

    /**
     * Stores syncDesktop under "ms_key_data", the key initView reads back. It defaults to 0.
     */
    companion object {
        fun newInstance(syncDesktop: Int = 0) = BackupMessageFragment().apply {
            val bundle = Bundle()
            bundle.putInt("ms_key_data", syncDesktop)
            this.arguments = bundle
        }
    }
}
