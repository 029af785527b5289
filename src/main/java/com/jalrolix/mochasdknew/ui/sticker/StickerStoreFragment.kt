/*
 * Shows sticker collections, either all of them or only the downloaded ones, and handles download,
 * delete and preview actions from the list. onCreate reads the list type from the arguments and
 * builds the view model with the host MainChatActivity's factory. initView then starts the first
 * load and observes three LiveData streams: list contents, download progress and the loading flag.
 * Adapter clicks come back through the OnClickStateSticker callbacks and are passed to the view
 * model, which reports changes back through those streams. A sticky ReloadStoreStickerEvent,
 * received between onResume and onDetach, reloads the list.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.model.event.ReloadStoreStickerEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.openStickerPreviewScreen
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StickerStoreFragment : BaseFragment(),
    StickerStoreAdapter.OnClickStateSticker {

    // 0: all sticker collections, 1: downloaded collections
    var typeFragment: Int = -1

    private val mAdapter by lazy { StickerStoreAdapter() }
    private lateinit var rcvSticker: RecyclerView
    private lateinit var stickerStoreViewModel: StickerStoreViewModel
    private lateinit var tvEmptyList: AppCompatTextView
    /**
     * Non-null only while a download dialog is shown, so repeated progress updates never stack a
     * second dialog.
     */
    var dialogDownload: LoadingDialog? = null
    private lateinit var downloadProgress: ProgressBar

    companion object {
        /**
         * Arguments are attached only when a bundle is passed; the type is read from its
         * "ms_key_type" entry in onCreate.
         */
        fun newInstance(bundle: Bundle? = null): StickerStoreFragment {
            val mFragment = StickerStoreFragment()
            if (bundle != null) {
                mFragment.arguments = bundle
            }
            return mFragment
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_sticker_store
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            typeFragment = it.getInt("ms_key_type")
        }
        // The cast throws if the fragment is hosted by any other activity.
        val viewModelFactory = (requireActivity() as MainChatActivity).viewModelFactory
        stickerStoreViewModel = ViewModelProvider(this, viewModelFactory)[StickerStoreViewModel::class.java]
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the screen, and EventBus throws on a second
        // registration, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        rcvSticker = view.findViewById(R.id.rcv_sticker)
        tvEmptyList = view.findViewById(R.id.tv_empty)
        downloadProgress = view.findViewById<ProgressBar>(R.id.progressLoading)
        // Any other type, such as the default -1, starts no initial load.
        when (typeFragment) {
            0 -> {
                stickerStoreViewModel.getAllStickerCollection()
            }
            1 -> {
                stickerStoreViewModel.getDownloadSticker()
            }
        }
        mAdapter.typeTab = typeFragment
        mAdapter.listener = this
        rcvSticker.setHasFixedSize(true)
        rcvSticker.layoutManager = CustomLinearLayoutManager(rcvSticker.context, RecyclerView.VERTICAL, false)
        rcvSticker.adapter = mAdapter
        // An empty list hides the RecyclerView and shows the empty text. The adapter is updated in
        // both cases so stale rows are cleared.
        stickerStoreViewModel.liveData.observe(this, { data ->
            if (data.isEmpty()) {
                tvEmptyList.visibility = View.VISIBLE
                rcvSticker.visibility = View.GONE
            } else {
                tvEmptyList.visibility = View.GONE
                rcvSticker.visibility = View.VISIBLE
            }
            mAdapter.updateItems(data)
        })
        stickerStoreViewModel.liveDataDownload.observe(this, {
            val progress: Int = it.progressDownload
            // A finished download reloads the list so the item shows its new state. The dialog
            // closes 200 ms later.
            if (it.isDownloaded) {
                refreshList()
                Handler(Looper.getMainLooper()).postDelayed({
                    hideDialogDownload()
                }, 200)
            } else {
                // a progress of -1 marks a failed download
                if (progress == -1) {
                    hideDialogDownload()
                    if (activity != null) {
                        if (activity?.isFinishing != true) {
                            ToastUtils.showToast(requireActivity(), R.string.ms_sticker_download_fail)
                        }
                    }
                } else {
                    // Reached on every progress update. Only the first update creates a dialog,
                    // because showDialogDownload checks dialogDownload.
                    showDialogDownload(it.name ?: "")
                }
            }
        })
        stickerStoreViewModel.liveDataLoading.observe(this, {
            if (it) showDialogLoading() else hideDialogLoading()
        })
    }

    /**
     * Any type other than 0, including -1, reloads the downloaded list.
     */
    fun refreshList() {
        if (typeFragment == 0) {
            stickerStoreViewModel.getAllStickerCollection()
        } else {
            stickerStoreViewModel.getDownloadSticker()
        }
    }

    override fun onClickDownloadSticker(item: StickerCollection, isDownload: Boolean) {
        stickerStoreViewModel.downloadSticker(item, isDownload)
    }

    override fun onClickDeleteSticker(item: StickerCollection) {
        showDialogConfirmDelete(item)
    }

    override fun onClickItemSticker(item: StickerCollection) {
        // Does nothing when the activity is null or is not a MainChatActivity.
        activity.let {
            if (it is MainChatActivity) {
                it.openStickerPreviewScreen(item)
            }
        }
    }

    private fun showDialogConfirmDelete(item: StickerCollection) {
        val stickerName = getString(R.string.ms_confirm_delete_sticker, item.name)
        DialogConfirm.Builder()
            .setTitle(getString(R.string.ms_confirm_delete))
            .setMessage(stickerName)
            .setButtonPositive(R.string.ms_agree)
            .setPositiveCallback {
                // The delete request is made before the reload, so the refreshed list is requested
                // only after the delete has been handed to the view model.
                stickerStoreViewModel.deleteSticker(item)
                refreshList()
            }
            .show(fragmentManager!!)
    }

    private fun showDialogDownload(stickerName: String) {
        // The dialog appears only when the last fragment in the activity's fragment manager is a
        // HomeStickerFragment. Otherwise progress updates show nothing.
        if ((activity?.supportFragmentManager?.fragments?.let { it[it.size - 1] } is HomeStickerFragment)) {
            if (dialogDownload == null) {
                val message = getString(R.string.ms_downloading_sticker, stickerName)
                dialogDownload = LoadingDialog.newInstance(message)
                dialogDownload!!.isCancelable = false
                dialogDownload!!.show(childFragmentManager, LoadingDialog::class.simpleName)
            }
        }
    }

    private fun hideDialogDownload() {
        // Dismissing while allowing state loss avoids a failure when the dialog closes after the
        // state has been saved. Resetting the field lets the next download create a new dialog.
        dialogDownload?.dismissAllowingStateLoss()
        dialogDownload = null
    }

    override fun onDetach() {
        super.onDetach()
        hideDialogDownload()
        // Pairs with the registration in onResume, so no events reach the fragment once it is
        // detached.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Being sticky, an event posted before registration is still delivered when onResume
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onReloadDataEvent(event: ReloadStoreStickerEvent) {
        if (isActivityAlive(this)) {
            refreshList()
        }
        // Removing the sticky event stops it being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(event)
    }


}
