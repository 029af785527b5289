/*
 * Shows one conversation's photo messages in a three-column grid, or an empty-state panel when
 * there are none. onCreate builds the view model through the host activity's factory and passes it
 * the thread id and conversation key from the fragment arguments. initView sets up the list, asks
 * the view model to load, and observes its live data to switch between the grid and the empty
 * panel. Tapping an image stores that message on the SDK manager and opens the preview screen with
 * a shared-element transition.
 */
package com.jalrolix.mochasdknew.ui.warehouse.photos

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.item_decoration.DetailGridItemDecoration
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.media_preview.ImagePreviewActivity
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.ui.warehouse.WarehouseAdapter
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager

class PhotosFragment : BaseFragment(), ClickItemWarehouseListener {
    private val mAdapter by lazy { WarehouseAdapter() }
    private lateinit var rcvPhotos: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var tvTitleEmpty: AppCompatTextView
    private lateinit var tvDescEmpty: AppCompatTextView
    private lateinit var photosViewModel: PhotosFragmentViewModel

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_child_warehouse
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be MainChatActivity; any other host throws
        // ClassCastException here.
        photosViewModel = ViewModelProvider(
            this,
            (requireActivity() as MainChatActivity).viewModelFactory
        )[PhotosFragmentViewModel::class.java]
        // With no arguments neither setter runs, so the view model keeps whatever thread id and
        // key it already had.
        arguments?.let {
            // getInt returns 0 when "ms_key_type" is absent, and getString returns null for a
            // missing "ms_key_data".
            photosViewModel.setThreadId(it.getInt("ms_key_type"))
            photosViewModel.setConversationKey(it.getString("ms_key_data"))
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        rcvPhotos = view.findViewById(R.id.rcv_warehouse)
        layoutEmpty = view.findViewById(R.id.layout_empty)
        tvTitleEmpty = view.findViewById(R.id.tv_title_empty)
        tvDescEmpty = view.findViewById(R.id.tv_content_empty)
        mAdapter.setTypeParent(0)
        mAdapter.setMListener(this)
        // Both guards stop a repeated initView on the same RecyclerView from replacing the layout
        // manager or stacking a second spacing decoration.
        if (rcvPhotos.layoutManager == null) {
            rcvPhotos.layoutManager =
                CustomGridLayoutManager(requireActivity(), 3, RecyclerView.VERTICAL, false)
        }
        rcvPhotos.setHasFixedSize(true)
        if (rcvPhotos.itemDecorationCount <= 0) {
            // The decoration is told about the same 3 columns as the grid so its spacing lines up
            // with the cells.
            rcvPhotos.addItemDecoration(
                DetailGridItemDecoration(
                    3,
                    rcvPhotos.resources.getDimensionPixelOffset(R.dimen.ms_padding_horizontal_control_view_video),
                    true
                )
            )
        }
        rcvPhotos.adapter = mAdapter
        // Loading before observing still works, because LiveData hands its latest value to an
        // observer once it becomes active.
        photosViewModel.loadData()
        // A non-empty list goes to the adapter; an empty one hides the grid and fills the empty
        // panel with picture-specific texts.
        photosViewModel.liveData.observe(this, { list ->
            if (list.isNotEmpty()) {
                layoutEmpty.visibility = View.GONE
                rcvPhotos.visibility = View.VISIBLE
                mAdapter.updateItems(list)
            } else {
                rcvPhotos.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
                tvTitleEmpty.text = getText(R.string.ms_title_empty_picture)
                tvDescEmpty.text = getText(R.string.ms_title_content_empty_image)
            }
        })
    }

    override fun onClickImage(
        adapterPosition: Int,
        pictureMessage: Message,
        viewShared: View
    ) {
        super.onClickImage(adapterPosition, pictureMessage, viewShared)
        pictureMessage.let { mess ->
            mess.directLink
            val filePath = mess.filePath
            // The tapped message goes through the shared SDK manager instance, while the intent
            // itself carries only the type flag 1.
            MochaSDKManager.getInstance().messageClick = mess
            ViewCompat.setTransitionName(viewShared, filePath)

            val intent = Intent(requireActivity(), ImagePreviewActivity::class.java)
            intent.putExtra("ms_key_type", 1)
            // The tapped view is paired with the message's packetId as the shared element name for
            // the transition into the preview.
            val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                requireActivity(),
                viewShared,
                mess.packetId
            )
            startActivity(intent, compat.toBundle())
        }

    }

    companion object {
        /**
         * A null bundle leaves arguments unset, so onCreate skips passing a thread id and key to
         * the view model.
         */
        fun newInstance(mBundle: Bundle? = null) =
            PhotosFragment().apply { mBundle?.let { arguments = it } }
    }
}
