/*
 * Lists file messages and opens or downloads one when it is tapped. onCreate gets the view model
 * through the host activity's factory and passes it an int from the arguments, and initView binds
 * the view model's liveData to either the list or an empty-state layout. Tapping a received
 * message with no local path goes to downloadFile, which below API 33 checks storage permissions
 * and may show a dialog or request them first. The pending message is kept in the view model so
 * onRequestPermissionsResult can resume the download. When fileDownloadCompletedLiveData fires,
 * the item at the remembered click position is opened if it is a file message.
 */
package com.jalrolix.mochasdknew.ui.warehouse.file

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.ui.warehouse.WarehouseAdapter
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogIntroRequestPermission
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class FileWarehouseFragment : BaseFragment(), ClickItemWarehouseListener {

    private val mAdapter: WarehouseAdapter by lazy { WarehouseAdapter() }
    private lateinit var fileWarehouseViewModel: FileWarehouseViewModel

    private lateinit var rcvFile: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var tvTitleEmpty: AppCompatTextView
    private lateinit var tvDescEmpty:AppCompatTextView

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_child_warehouse
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val activity = requireActivity() as MainChatActivity
        fileWarehouseViewModel =
            ViewModelProvider(this, activity.viewModelFactory)[FileWarehouseViewModel::class.java]
        fileWarehouseViewModel.progressLiveData.observe(this) {
        }
        fileWarehouseViewModel.fileDownloadCompletedLiveData.observe(this) {
            // The emitted value is ignored; the item is looked up by the position stored in
            // onClickFile, so it depends on the adapter list not shifting between the click and
            // completion, and a null result opens nothing.
            val item = mAdapter.getItemPosition(fileWarehouseViewModel.posClick)
            // message type 3 is a file message
            if (item?.messageType == Message.FILE) {
                FileUtils.openFile(this, item)
            }
        }
        // With no arguments, setThreadId is never called.
        arguments?.let {
            fileWarehouseViewModel.setThreadId(it.getInt("ms_key_type"))
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        rcvFile = view.findViewById(R.id.rcv_warehouse)
        layoutEmpty = view.findViewById(R.id.layout_empty)
        tvTitleEmpty = view.findViewById(R.id.tv_title_empty)
        tvDescEmpty = view.findViewById(R.id.tv_content_empty)

        mAdapter.setTypeParent(2)
        mAdapter.setMListener(this)

        // These checks keep a reused RecyclerView from getting a second layout manager or a
        // duplicated divider.
        if (rcvFile.layoutManager == null) {
            rcvFile.layoutManager =
                CustomLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        }
        rcvFile.setHasFixedSize(true)
        if (rcvFile.itemDecorationCount <= 0) {
            val dividerItemDecoration =
                DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
            val drawableDivider =
                ContextCompat.getDrawable(requireActivity(), R.drawable.ms_divider_16)
            // The !! throws if the divider drawable cannot be loaded.
            dividerItemDecoration.setDrawable(drawableDivider!!)
            rcvFile.addItemDecoration(dividerItemDecoration)
        }
        rcvFile.adapter = mAdapter

        // Loading before observing is fine because LiveData hands the latest value to an observer
        // when it becomes active.
        fileWarehouseViewModel.loadData()

        fileWarehouseViewModel.liveData.observe(this) {
            val empty = it.isEmpty()
            // An empty list only swaps visibility and sets the empty texts; the adapter keeps its
            // previous items, hidden behind GONE.
            if (empty){
                rcvFile.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
                tvTitleEmpty.text = getText(R.string.ms_title_empty_file)
                tvDescEmpty.text = getText(R.string.ms_title_content_empty_file)
            }else{
                layoutEmpty.visibility = View.GONE
                rcvFile.visibility = View.VISIBLE
                mAdapter.updateItems(it)
            }
        }
    }

    override fun onClickFile(position: Int, fileMessage: Message) {
        super.onClickFile(position, fileMessage)
        // Stored before any branch so the download-completed observer can find this item later.
        fileWarehouseViewModel.setPosClick(position)
        // direction 1: received message, download it first if it has no local file
        if (fileMessage.direction == 1) {
            // A null path and an empty path both lead to a download; sent messages and received
            // ones with a non-empty path open at once.
            if (fileMessage.filePath == null) {
                downloadFile(fileMessage)
                return
            } else if (fileMessage.filePath != null && fileMessage.filePath!!.isEmpty()) {
                downloadFile(fileMessage)
                return
            }
        }
        FileUtils.openFile(this, fileMessage)
    }

    private fun downloadFile(message: Message) {
        // Returns silently, so the tap does nothing when the activity is gone.
        if (!isActivityAlive()) return
        // From API 33 (TIRAMISU) no storage permission is checked and the download starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            var permissionDenied = false
            val listPermission = ArrayList<String>()
            if (declinedPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                // Either status check returning 2 sets the flag, and the write check only sets it
                // to true, so it never clears the read result. Example: read declined with status
                // 2 and write declined with another status gives a list of both and the settings
                // dialog.
                permissionDenied =
                    checkPermissionStatus(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == 2
            }
            if (declinedPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (checkPermissionStatus(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2) {
                    permissionDenied = true
                }
            }
            if (listPermission.isNotEmpty()) {
                // Saved before either dialog so the permission result can resume this download.
                fileWarehouseViewModel.messageRequestPermission = message
                if (permissionDenied) {
                    val message = getString(
                        R.string.ms_open_setting_permission,
                        getString(R.string.ms_permission_read_storage)
                    )
                    // This path requests nothing, so the download resumes only if the user taps
                    // the file again after granting in settings.
                    activity.showDialogOpenSettingRequestPermission(message)
                    return
                }
                //ask permission
                val message = getString(R.string.ms_permission_save_file)
                activity.showDialogIntroRequestPermission(message, {
                    // Runs only when the user confirms the intro dialog, and asks only for the
                    // permissions found declined.
                    requestPermissions(
                        this,
                        listPermission,
                        REQUEST_PERMISSION_DOWNLOAD_FILE_CODE
                    )
                })
                return
            }
        }
        // Reached on API 33 and above, or when neither storage permission was declined.
        fileWarehouseViewModel.downloadMessage(message)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass call above.
        if (requestCode == REQUEST_PERMISSION_DOWNLOAD_FILE_CODE) {
            // An empty grantResults array stops the download, as does any single denied
            // permission.
            if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                return
            }
            // Nothing happens if no message was saved; the saved message is not cleared after use.
            fileWarehouseViewModel.messageRequestPermission?.let {
                fileWarehouseViewModel.downloadMessage(it)
            }
        }
    }

    companion object {
        /**
         * Must match the code passed to requestPermissions in downloadFile for the result to be
         * handled.
         */
        const val REQUEST_PERMISSION_DOWNLOAD_FILE_CODE = 104
        /**
         * A null bundle leaves arguments null, so onCreate skips setThreadId.
         */
        fun newInstance(bundle: Bundle? = null): FileWarehouseFragment {
            return FileWarehouseFragment().apply {
                arguments = bundle
            }
        }
    }
}
