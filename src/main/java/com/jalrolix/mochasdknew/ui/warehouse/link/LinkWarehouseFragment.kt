/*
 * Shows a thread's saved links in a list fed by LinkWarehouseViewModel, and swaps in an
 * empty-state panel when there are none. onCreate builds the view model from the host activity's
 * factory and passes it the "ms_key_type" argument as the thread id. initView then wires the
 * RecyclerView and adapter, starts loading and observes the view model's LiveData. The adapter
 * reports clicks back through ClickItemWarehouseListener: tapping a link opens it, and the option
 * button opens a forward/copy menu.
 */
package com.jalrolix.mochasdknew.ui.warehouse.link

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.ui.forward.ShareContentBottomSheet
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.ui.warehouse.WarehouseAdapter
import com.jalrolix.mochasdknew.util.DeeplinkHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class LinkWarehouseFragment : BaseFragment(), ClickItemWarehouseListener {
    private val mAdapter by lazy { WarehouseAdapter() }
    private lateinit var rcvLink: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var tvTitleEmpty: AppCompatTextView
    private lateinit var tvDescEmpty: AppCompatTextView
    private lateinit var linkWarehouseViewModel: LinkWarehouseViewModel

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_child_warehouse
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be MainChatActivity, or it throws; scoping the provider to
        // this fragment gives each instance its own view model.
        linkWarehouseViewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory)[LinkWarehouseViewModel::class.java]
        arguments?.let {
            // getInt returns 0 when the key is absent, so such a bundle sets thread id 0; with no
            // bundle at all, setThreadId is never called.
            linkWarehouseViewModel.setThreadId(it.getInt("ms_key_type"))
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        rcvLink = view.findViewById(R.id.rcv_warehouse)
        layoutEmpty = view.findViewById(R.id.layout_empty)
        tvTitleEmpty = view.findViewById(R.id.tv_title_empty)
        tvDescEmpty = view.findViewById(R.id.tv_content_empty)

        mAdapter.setTypeParent(1)
        mAdapter.setMListener(this)
        // These guards keep a repeated initView on the same RecyclerView from replacing its layout
        // manager or stacking a second divider.
        if (rcvLink.layoutManager == null) rcvLink.layoutManager = CustomLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        rcvLink.setHasFixedSize(true)
        if (rcvLink.itemDecorationCount <= 0) {
            val dividerItemDecoration = DividerItemDecoration(
                    requireActivity(),
                    DividerItemDecoration.VERTICAL
            )
            // The !! throws if the divider drawable cannot be resolved.
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ms_divider_16)!!)
            rcvLink.addItemDecoration(dividerItemDecoration)
        }
        rcvLink.adapter = mAdapter

        // Loading starts before observing; LiveData still hands its latest value to the observer
        // once it becomes active.
        linkWarehouseViewModel.loadData()
        // Each emission either shows the list and hands it to the adapter, or hides the list and
        // fills the empty panel with link-specific texts.
        linkWarehouseViewModel.liveData.observe(this, { data ->
            if (data.isNotEmpty()) {
                layoutEmpty.visibility = View.GONE
                rcvLink.visibility = View.VISIBLE
                mAdapter.updateItems(data)
            } else {
                rcvLink.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
                tvTitleEmpty.text = this.getText(R.string.ms_title_empty_link)
                tvDescEmpty.text = this.getText(R.string.ms_title_content_empty_link)
            }
        })
    }

    override fun onClickLink(linkMessage: Message, link: String?) {
        super.onClickLink(linkMessage, link)
        link?.let {
            // A null link is ignored and nothing opens.
            DeeplinkHelper.openSchemaLink(requireActivity(), it)
        }
    }

    override fun onClickOptionLink(linkMessage: Message, link: String?) {
        super.onClickOptionLink(linkMessage, link)
        showLinkOptions(linkMessage, link)
    }

    /**
     * Menu ids 5 and 6 are matched in the click handler below; exit uses id 0, which no branch
     * handles, so choosing it triggers nothing here.
     */
    fun showLinkOptions(linkMessage: Message, link: String?) {
        val menuItems = mutableListOf<MenuItem>().apply {
            add(MenuItem(R.string.ms_forward, 5, R.drawable.ms_ic_forward_link))
            add(MenuItem(R.string.ms_copy, 6, R.drawable.ms_ic_copy_qr))
            add(MenuItem(R.string.ms_exit, 0, R.drawable.ms_ic_menu_exit))
        }
        BottomSheetMenuDialog.newInstance().apply {
            setListMenu(menuItems)
            setItemClick {
                when (it.menuId) {
                    6 -> {
                        // context!! throws if the fragment is detached by the time a menu item is
                        // clicked.
                        Utils.copyToClipboard(this@LinkWarehouseFragment.context!!, link)
                        ToastUtils.showToastSuccess(this@LinkWarehouseFragment.context!!, this@LinkWarehouseFragment.getString(R.string.ms_copy_message_successfully))
                    }
                    5 -> {
                        // The share sheet receives the list's current height in pixels.
                        val bs = ShareContentBottomSheet.newInstance(linkMessage, rcvLink.height)
                        // Falls back to the child fragment manager when fragmentManager is null.
                        bs.show(this@LinkWarehouseFragment.fragmentManager ?: this@LinkWarehouseFragment.childFragmentManager, "ShareContentBottomSheet")
                    }

                }
            }
        }.show(fragmentManager!!, BottomSheetMenuDialog.javaClass.name)
    }

    companion object {
        /**
         * Arguments are optional; without them, onCreate never sets a thread id.
         */
        fun newInstance(args: Bundle? = null): LinkWarehouseFragment {
            return LinkWarehouseFragment().apply {
                args?.let {
                    setArguments(it)
                }
            }
        }
    }

}
