/*
 * Shows a full-screen preview of one sticker collection and lets the user download, update or
 * delete it. newInstance puts the collection id and title into the arguments, and onCreate copies
 * them into a view model scoped to this fragment and built by the host activity's factory.
 * initView wires the action button, asks the model for data, then observes three streams:
 * collection details, download progress and delete results. Details, finished downloads and
 * deletes with stateEnable 1 redraw the button through updateButtonDownload, and the last two also
 * post a sticky ReloadStoreStickerEvent. Download progress is shown in one LoadingDialog held in
 * dialogDownload, which is dismissed on success, on failure or in onDetach.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.model.event.ReloadStoreStickerEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import org.greenrobot.eventbus.EventBus

class StickerPreviewFragment : BaseFragmentFullScreen() {

    private lateinit var stickerPreviewViewModel: StickerPreviewViewModel

    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var tvStickerName: AppCompatTextView
    private lateinit var tvStickerAmount: AppCompatTextView
    private lateinit var ivContent: AppCompatImageView
    private lateinit var ivPreview: AppCompatImageView
    private lateinit var btnDownload: AppCompatTextView
    private lateinit var layoutContent: RelativeLayout
    /**
     * Null means no download dialog is open. Because showDialogDownload only builds a dialog while
     * this is null, later progress updates reuse the open dialog, and its message keeps the first
     * name it was given.
     */
    var dialogDownload: LoadingDialog? = null

    companion object {
        /**
         * The two keys must match the ones onCreate reads. The title is only shown in the toolbar
         * until the collection details arrive.
         */
        fun newInstance(id: Long, title: String): StickerPreviewFragment {
            val bundle = Bundle()
            bundle.putLong("KEY_STICKER_COLLECTION_ID", id)
            bundle.putString("ms_key_title", title)
            val fragment = StickerPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_preview_sticker_collection
    }

    override fun insetsView(mainView: View, top: Int, bottom: Int) {
        // Insets are applied only while isSetInset is false. The back icon is moved down by the
        // top inset plus Utils.dpToPx(16f), so a top inset of 24 px and a converted value of 32
        // gives a 56 px margin. The bottom inset becomes bottom padding.
        if (!isSetInset) {
            icBackToolbar?.let {
                it.layoutParams?.let { layoutParams ->
                    (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                        top + Utils.dpToPx(16f, requireContext())
                    // Assigning the params back requests a new layout, so the changed margin takes
                    // effect.
                    icBackToolbar?.layoutParams = layoutParams
                }
            }

            mainView.setPadding(0, 0, 0, bottom)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host activity is a MainChatActivity, whose factory builds the
        // view model.
        stickerPreviewViewModel = ViewModelProvider(
            this,
            (requireActivity() as MainChatActivity).viewModelFactory,
        ).get(StickerPreviewViewModel::class.java)
        // Without arguments, title and collectionId keep the model's defaults. A missing title key
        // reads as "", and a missing id reads as 0.
        arguments?.let {
            stickerPreviewViewModel.title = it.getString("ms_key_title", "")
            stickerPreviewViewModel.collectionId = it.getLong("KEY_STICKER_COLLECTION_ID")
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
        tvStickerName = view.findViewById(R.id.tv_sticker_name)
        tvStickerAmount = view.findViewById(R.id.tv_sticker_amount)
        ivContent = view.findViewById(R.id.iv_content)
        ivPreview = view.findViewById(R.id.iv_preview)
        btnDownload = view.findViewById(R.id.btn_download_sticker)
        layoutContent = view.findViewById(R.id.layout_content)

        // With no collection loaded, a click does nothing. A downloaded collection that has an
        // update is downloaded again, a downloaded collection without one asks to confirm
        // deletion, and one not yet downloaded starts a download.
        btnDownload.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val collection = stickerPreviewViewModel.stickerCollectionModel
                collection?.let {
                    if (it.isDownloaded) {
                        if (it.isUpdateCollection) {
                            stickerPreviewViewModel.downloadSticker()
                        } else {
                            showDialogConfirmDelete()
                        }
                    } else {
                        // The button is disabled only for a first download. The download observer
                        // enables it again on success or when progress is -1.
                        btnDownload.isEnabled = false
                        stickerPreviewViewModel.downloadSticker()
                    }
                }
            }
        })

        // The toolbar and name first show the argument title. showData replaces both with the
        // collection name once liveData emits.
        stickerPreviewViewModel.getData()
        tvTitleToolbar.text = stickerPreviewViewModel.title
        tvStickerName.text = stickerPreviewViewModel.title

        // The emitted value is ignored, and showData reads stickerCollectionModel from the model
        // again.
        stickerPreviewViewModel.liveData.observe(this) {
            showData()
        }
        stickerPreviewViewModel.liveDataDownload.observe(this) {
            val process = it.progressDownload
            if (it.isDownloaded) {
                btnDownload.isEnabled = true
                updateButtonDownload()
                // Closing the dialog and showing the toast wait 200 ms, so the activity is checked
                // again when the delay ends. The event below is posted at once, without waiting.
                Handler(Looper.getMainLooper()).postDelayed({
                    hideDialogDownload()
                    if (activity != null && !requireActivity().isFinishing) {
                        ToastUtils.showToast(requireActivity(), R.string.ms_sticker_download_successs)
                    }
                }, 200)
                // A sticky post is kept, so a subscriber that registers later still gets the
                // latest reload event.
                EventBus.getDefault().postSticky(ReloadStoreStickerEvent(it))
            } else {
                // -1 marks a failed download
                if (process == -1) {
                    btnDownload.isEnabled = true
                    hideDialogDownload()
                    if (activity != null && !requireActivity().isFinishing) {
                        ToastUtils.showToast(requireActivity(), R.string.ms_sticker_download_fail)
                    }
                    return@observe
                }
                // Progress values other than -1 only make sure the dialog is open. The number
                // itself is never displayed.
                showDialogDownload(it.name ?: "")
            }
        }

        stickerPreviewViewModel.liveDataDelete.observe(this) {
            // A stateEnable of 1 keeps this screen open and refreshes the button. Any other value
            // leaves through the activity's back press.
            if (it.stateEnable == 1) {
                updateButtonDownload()
                EventBus.getDefault().postSticky(ReloadStoreStickerEvent(it))
            } else {
                activity?.onBackPressed()
            }
        }
    }

    private fun showDialogDownload(name: String) {
        if (dialogDownload == null) {
            val msg = getString(R.string.ms_downloading_sticker, name)
            dialogDownload = LoadingDialog.newInstance(msg)
            // The dialog is not cancelable, so the user cannot close it while a download runs.
            dialogDownload?.isCancelable = false
            dialogDownload?.show(childFragmentManager, LoadingDialog::class.simpleName)
        }
    }

    private fun hideDialogDownload() {
        // dismissAllowingStateLoss lets this run after the state is saved, as it can from the
        // delayed handler or from onDetach.
        dialogDownload?.dismissAllowingStateLoss()
        dialogDownload = null
    }

    private fun showData() {
        val collection = stickerPreviewViewModel.stickerCollectionModel
        collection?.let {
            tvTitleToolbar.text = it.name
            tvStickerName.text = it.name
            val amount = it.numberSticker
            // Only counts above 1 use the plural string. A count of 1 or 0 takes the single form.
            val amountStr = if (amount > 1) resources.getString(R.string.ms_amount_stickers_text, amount)
            else resources.getString(R.string.ms_amount_stickers_text_single, amount)
            tvStickerAmount.text = amountStr
            try {
                val urlLogo = it.getFullUrlIcon(ivContent.context)
                // The icon request uses a placeholder, an error drawable and a disk cache of the
                // decoded resource. Any exception while building the request is caught, so the
                // preview below still loads.
                Glide.with(ivContent)
                    .load(urlLogo)
                    .apply(
                        RequestOptions().apply(
                            RequestOptions()
                                .placeholder(R.drawable.ms_ic_sticker_default)
                                .error(R.drawable.ms_df_avatar_member)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).autoClone()
                        ),
                    )
                    .into(ivContent)
            } catch (e: Exception) {
                "bindObject: ${e.message}"
            }

            // A collection with defaultCollection 1 reuses its icon URL as the preview. Others use
            // the preview URL. The preview is skipped when the URL is null, empty or the literal
            // text "null".
            val urlIcon =
                if (it.defaultCollection == 1)
                    it.getFullUrlIcon(ivContent.context)
                else it.getPreviewUrl(ivPreview.context)
            if (!urlIcon.isNullOrEmpty() && !urlIcon.contentEquals("null")) {
                ivPreview.visibility = View.VISIBLE
                // The loading indicator is hidden again in both listener callbacks and in the
                // catch, so it never stays open after a request ends.
                showDialogLoading()
                try {
                    Glide.with(requireActivity())
                        .load(urlIcon)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                hideDialogLoading()
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                hideDialogLoading()
                                ivPreview.setImageDrawable(resource)
                                // Returning true tells Glide the listener has handled the result,
                                // so Glide does not set the image itself. That is why
                                // setImageDrawable is called above. The false returned on failure
                                // leaves Glide's own failure handling in place.
                                return true
                            }
                        })
                        .into(ivPreview)
                } catch (e: Exception) {
                    "showData: ${e.message}"
                    hideDialogLoading()
                }
            }
            updateButtonDownload()
        }
    }

    /**
     * The label follows the same three cases as the click handler: update, delete or download. A
     * null collection counts as not downloaded.
     */
    private fun updateButtonDownload() {
        val collection = stickerPreviewViewModel.stickerCollectionModel
        if (collection?.isDownloaded == true) {
            if (collection.isUpdateCollection) {
                btnDownload.text = resources.getString(R.string.ms_update_sticker)
            } else {
                btnDownload.text = resources.getString(R.string.ms_delete)
            }
        } else {
            btnDownload.text = resources.getString(R.string.ms_download)
        }
    }

    private fun showDialogConfirmDelete() {
        val name = stickerPreviewViewModel.stickerCollectionModel?.name ?: ""
        // No dialog is shown when the name is empty. On confirm, deleteSticker runs, and its
        // result arrives through liveDataDelete. fragmentManager!! throws if the fragment is not
        // attached.
        if (name.isNotEmpty()) {
            val msg = getString(R.string.ms_confirm_delete_sticker, name)
            DialogConfirm.Builder()
                .setTitle(getString(R.string.ms_confirm_delete))
                .setMessage(msg)
                .setButtonPositive(R.string.ms_agree)
                .setPositiveCallback {
                    stickerPreviewViewModel.deleteSticker()
                }
                .show(fragmentManager!!)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Any open download dialog is closed and the reference cleared, so a later
        // showDialogDownload builds a new one.
        hideDialogDownload()
    }
}
