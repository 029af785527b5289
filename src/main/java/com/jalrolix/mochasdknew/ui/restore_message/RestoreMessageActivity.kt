/*
 * Shows a message backup that was found and lets the user restore it, drop it, or go on to the
 * inbox. The backup comes from a JSON intent extra, and the activity finishes at once if that
 * extra cannot be parsed. The restore button passes this activity to
 * RestoreManager.restoreMessages as its DBImporter.RestoreProgressListener, and the callbacks
 * below move the screen through its download and restore stages. While the screen is open, XMPP is
 * disconnected and notifications are cleared, and onDestroy undoes this. Back navigation is
 * ignored while RestoreManager reports a restore running.
 */
package com.jalrolix.mochasdknew.ui.restore_message

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import com.jalrolix.core.contact.TextHelper
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.model.FileBackupModel
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.GsonProvider
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.backup_restore.restore.DBImporter
import com.jalrolix.mochasdknew.backup_restore.restore.RestoreManager
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDK
import com.jalrolix.mochasdknew.model.event.RefreshListConversationEvent
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.convertToLastTimeBackup
import com.jalrolix.mochasdknew.util.isNotAlive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class RestoreMessageActivity :
    BaseChatActivity(),
    DBImporter.RestoreProgressListener {

    /**
     * Set from the intent in onCreate and checked for null at the finish step, so the later `!!`
     * reads depend on that check.
     */
    private var fileBackup: FileBackupModel? = null

    private var appBar: ViewGroup? = null

    private var tvTitle: AppCompatTextView? = null
    private var tvTime: AppCompatTextView? = null
    private var tvFileSize: AppCompatTextView? = null
    private var tvDesc: AppCompatTextView? = null
    private var progressBackup: ProgressBar? = null
    private var tvProgress: AppCompatTextView? = null
    private var btnRestore: AppCompatTextView? = null
    private var btnDeleteBackup: AppCompatTextView? = null
    private var btnContinue: AppCompatTextView? = null
    private var ivCover: AppCompatImageView? = null

    private var isSetInset = false
    private var isRestoring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setUpFlagFullScreen()
        super.onCreate(savedInstanceState)

        try {
            intent?.let {
                // Gson returns null for a missing (null) extra, and malformed JSON throws into the
                // catch below. Both cases leave fileBackup null.
                val dataStringExtra = it.getStringExtra("ms_key_data")
                fileBackup =
                    GsonProvider.getGsonInstance().fromJson(dataStringExtra, FileBackupModel::class.java)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Ends the activity before any layout is set. onDestroy still runs afterwards, so it
        // reconnects XMPP even though onCreate never disconnected it.
        if (fileBackup == null) {
            finish()
            return
        }

        setContentView(R.layout.ms_fragment_restore_message)

        val rootView: View = findViewById(R.id.rootView)
        appBar = findViewById(R.id.appBar)
        // Stores the top and bottom insets in the shared DimensionValue fields and pads the app
        // bar and root view with them. With a 72px status bar and a density of 3, the app bar's
        // top padding is 72 + 15 = 87px. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowInsets ->
            Logger.d("OnApplyWindowInsets")
            DimensionValue.systemBarHeight = windowInsets.systemWindowInsetBottom
            DimensionValue.statusBarHeight = windowInsets.systemWindowInsetTop
            if (!isSetInset) {
                appBar?.run {
                    setPadding(0, (DimensionValue.statusBarHeight) + Utils.dpToPx(5f, this@RestoreMessageActivity), 0, 0)
                }
                rootView.setPadding(0, 0, 0, DimensionValue.systemBarHeight)
            }
            windowInsets
        }

        tvTitle = findViewById(R.id.tvTitle)
        tvTime = findViewById(R.id.tvTime)
        tvFileSize = findViewById(R.id.tvFileSize)
        tvDesc = findViewById(R.id.tvDesc)
        progressBackup = findViewById(R.id.progressBackup)
        tvProgress = findViewById(R.id.tvProgress)
        btnRestore = findViewById(R.id.btnRestore)
        btnDeleteBackup = findViewById(R.id.btnDeleteBackup)
        btnContinue = findViewById(R.id.btnContinue)
        ivCover = findViewById(R.id.ivCover)

        findViewById<TextView>(R.id.tvTitleToolbar)?.apply {
            setText(R.string.ms_title_restore)
        }

        findViewById<View>(R.id.icBackToolbar).setOnClickListener {
            // Toolbar back does nothing while a restore is running, matching onBackPressed.
            if (RestoreManager.isRunning()) return@setOnClickListener
            MochaSDK.openHomeInboxChat(this)
            finish()
        }

        btnRestore?.setOnClickListener(object : OnSingleClickListener() {
            override fun isCheckNetwork(): Boolean = true

            override fun onSingleClick(v: View?) {
                if (this@RestoreMessageActivity.isNotAlive()) return
                if (isRestoring) return
                // The URL is the backup's relative path with a leading "/" added, resolved against
                // the file domain. Progress comes back to this activity's callbacks.
                RestoreManager.restoreMessages(
                    this@RestoreMessageActivity,
                    UrlConfigHelper.getInstance(this@RestoreMessageActivity)
                        .getUrlWithDomainFileV1("/" + fileBackup!!.path),
                )
            }
        })

        btnDeleteBackup?.setOnClickListener(object : OnSingleClickListener() {
            override fun isCheckNetwork(): Boolean = true

            override fun onSingleClick(v: View?) {
                // Makes the same two preference changes as onRestoreComplete, so skipping the
                // backup also marks the restore phase passed and drops the stored backup data.
                EncryptSharePreferenceUtil.getInstance(this@RestoreMessageActivity).run {
                    putBoolean("ms_backup_passed_restore_phase", true)
                    clear("ms_backup_data")
                }
                MochaSDK.openHomeInboxChat(this@RestoreMessageActivity)
                finish()
            }
        })

        btnContinue?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                MochaSDK.openHomeInboxChat(this@RestoreMessageActivity)
                finish()
            }
        })

        ivCover?.setImageResource(R.drawable.ms_ic_restore_message)
        tvTitle?.setText(R.string.ms_found_a_backup)
        tvDesc?.setText(R.string.ms_desc_restore_message)
        tvTime?.setText(convertToLastTimeBackup(fileBackup!!.createdDate))
        // The size text is formatted into the string resource and then parsed as HTML before it is
        // shown.
        tvFileSize?.setText(
            TextHelper.fromHtml(
                getString(
                    R.string.ms_file_size_backup,
                    Utils.getFileSize(fileBackup!!.capacity),
                ),
            ),
        )
        // Cleared again in onDestroy and in the complete and fail callbacks.
        RestoreManager.setRestoring(true)
        // Disconnect XMPP and clear notifications while the restore screen is open
        InstanceSDK.sdkCoroutineScope.launch {
            applicationContext.run {
                // Uses the application context, so the launched work does not depend on this
                // activity staying alive.
                val xmppManage = XMPPManager.getInstance(this)
                xmppManage.manualDisconnect(false)
                MessageNotificationManager.getInstance(this).cancelAll()
                CallNotificationManager.getInstance(this).cancelAllMissCall()
            }
        }
    }

    override fun onDestroy() {
        // Clears the flag and cancels any restore in progress before reconnecting, which reverses
        // the disconnect done in onCreate.
        RestoreManager.setRestoring(false)
        RestoreManager.cancelRestore()
        InstanceSDK.sdkCoroutineScope.launch {
            applicationContext.run {
                XMPPManager.getInstance(this).checkAndReconnect(true)
            }
        }
        super.onDestroy()
    }

    override fun onStartDownload() {
        // Each callback returns early once the activity is no longer alive and posts its view
        // changes through Utils.runOnUiThread, whatever thread it is called on.
        if (isNotAlive()) return
        Utils.runOnUiThread {
            ivCover?.setImageResource(R.drawable.ms_ic_restoring_message)
            tvTitle?.setText(R.string.ms_restore_message)
            tvDesc?.setText(R.string.ms_desc_restoring_message)
            tvProgress?.text = getString(R.string.ms_downloading_message_progress, "0%")
            tvProgress?.visibility = View.VISIBLE
            progressBackup?.visibility = View.VISIBLE
            // The download fills the bar's secondaryProgress and the restore fills its primary
            // progress, so both are reset to 0 here.
            progressBackup?.progress = 0
            progressBackup?.secondaryProgress = 0
        }
    }

    override fun onDownloadProgress(progress: Int) {
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.secondaryProgress = progress
            tvProgress?.text = getString(R.string.ms_downloading_message_progress, "$progress%")
        }
    }

    override fun onDownloadComplete() {
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.visibility = View.GONE
            tvProgress?.visibility = View.GONE
        }
    }

    override fun onDowloadFail(error: String?) {
        // The flag is reset before the alive check, so the restore state clears even when the
        // screen is gone.
        RestoreManager.setRestoring(false)
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.visibility = View.GONE
            tvProgress?.visibility = View.GONE

            tvTitle?.setText(R.string.ms_restore_error)
            tvDesc?.setText(R.string.ms_desc_restore_message_error)
            // Only the label changes. Pressing the button again calls restoreMessages with the
            // same URL.
            btnRestore?.setText(R.string.ms_retry)
        }
    }

    override fun onStartRestore() {
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.visibility = View.VISIBLE
            tvProgress?.visibility = View.VISIBLE
            tvDesc?.setText(R.string.ms_desc_restoring_message)
            tvProgress?.text = getString(R.string.ms_restoring_message_progress, "0%")
        }
    }

    override fun onRestoreProgress(progress: Int) {
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.progress = progress
            tvProgress?.text = getString(R.string.ms_restoring_message_progress, "$progress%")
        }
    }

    /**
     * The description is chosen only when both counts are above 0; otherwise it is cleared. For
     * example, wasteGroup=1 and skipDuplicate=3 gives result_12 with 3, wasteGroup=2 and
     * skipDuplicate=1 gives result_21 with 2, and 2 and 4 gives result_22 with both numbers.
     */
    override fun onRestoreComplete(wasteGroup: Int, skipDuplicate: Int) {
        RestoreManager.setRestoring(false)
        if (isNotAlive()) return
        // Written on the calling thread before the UI is posted, so the backup is marked as
        // handled even if the view update never runs.
        EncryptSharePreferenceUtil.getInstance(this).run {
            putBoolean("ms_backup_passed_restore_phase", true)
            clear("ms_backup_data")
        }
        Utils.runOnUiThread {
            progressBackup?.visibility = View.GONE
            tvProgress?.visibility = View.GONE
            // INVISIBLE keeps the delete button's layout space, while the restore button is
            // removed with GONE.
            btnDeleteBackup?.visibility = View.INVISIBLE
            btnRestore?.visibility = View.GONE
            btnContinue?.visibility = View.VISIBLE

            tvTitle?.setText(R.string.ms_restored_successfully)

            if (wasteGroup > 0 && skipDuplicate > 0) {
                if (wasteGroup == 1) {
                    if (skipDuplicate == 1) {
                        tvDesc?.setText(R.string.ms_restore_result_11)
                    } else {
                        tvDesc?.setText(getString(R.string.ms_restore_result_12, skipDuplicate))
                    }
                } else {
                    if (skipDuplicate == 1) {
                        tvDesc?.setText(getString(R.string.ms_restore_result_21, wasteGroup))
                    } else {
                        tvDesc?.setText(getString(R.string.ms_restore_result_22, wasteGroup, skipDuplicate))
                    }
                }
            } else {
                tvDesc?.text = ""
            }
        }
        // Posted as sticky, so conversation-list subscribers that register later still receive the
        // refresh.
        EventBus.getDefault().postSticky(RefreshListConversationEvent())
    }

    override fun onRestoreFail(error: String?) {
        RestoreManager.setRestoring(false)
        if (isNotAlive()) return
        Utils.runOnUiThread {
            progressBackup?.visibility = View.GONE
            tvProgress?.visibility = View.GONE

            tvTitle?.setText(R.string.ms_restore_error)
            tvDesc?.setText(R.string.ms_desc_restore_message_error)
            btnRestore?.setText(R.string.ms_retry)
        }
    }

    override fun onBackPressed() {
        // Swallows the system back press while a restore is running.
        if (RestoreManager.isRunning()) return
        super.onBackPressed()
    }
}
