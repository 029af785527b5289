/*
 * Shows the list of blocked contacts, with a button on each row to unblock. onCreate builds the
 * BlockedChatViewModel. initView wires the toolbar, the list and the empty-state view, then
 * observes the view model's list, and onActivityCreated asks the view model to load. Each list it
 * publishes replaces the adapter's items and toggles the empty-state view. An unblock tap goes to
 * the view model, which reloads on success, so the screen refreshes through the same observer.
 */
package com.jalrolix.mochasdknew.ui.blocked_chat

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class BlockedChatFragment : BaseFragmentFullScreen(), BlockedChatAdapter.Delegate {
    companion object {
        /**
         * The arguments are an empty Bundle, and nothing here reads them.
         */
        fun newInstance(): BlockedChatFragment {
            val args = Bundle()
            val fragment = BlockedChatFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_recycler_view
    }

    private val adapter by lazy { BlockedChatAdapter() }
    private var viewNoData: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: BlockedChatViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        val factory = SDKViewModelFactory(application)
        // viewModel is lateinit, so initView and onActivityCreated depend on this running first.
        // The factory is given the Application.
        viewModel = ViewModelProvider(this, factory)[BlockedChatViewModel::class.java]
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        setAppBar(view.findViewById(R.id.appBar))
        val tvTitle = view.findViewById<AppCompatTextView?>(R.id.tvTitleToolbar)
        tvTitle?.setText(R.string.ms_list_block_chat)
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)
        adapter.delegate = this
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.run {
            layoutManager = CustomLinearLayoutManager(this@BlockedChatFragment.requireContext(), RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            adapter = this@BlockedChatFragment.adapter
        }
        viewNoData = view.findViewById(R.id.layoutNoData)
        viewNoData?.let {
            val ivNoData = it.findViewById<AppCompatImageView?>(R.id.ivNoData)
            ivNoData?.setImageResource(R.drawable.ms_ic_no_saved_message)
            val tvTitleNoData = it.findViewById<AppCompatTextView?>(R.id.tvTitleNoData)
            tvTitleNoData?.setText(R.string.ms_title_no_blocked_chat)
            val tvMessageNoData = it.findViewById<AppCompatTextView?>(R.id.tvMessageNoData)
            tvMessageNoData?.setText(R.string.ms_msg_no_blocked_chat)
        }
        // The fragment is the lifecycle owner. A null or empty list shows the no-data view, and
        // the list itself, null included, is passed to updateItems.
        viewModel.dataLiveData.observe(this) {
            viewNoData?.visibility = if(it.isNullOrEmpty()) View.VISIBLE else View.GONE
            adapter.updateItems(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the load. The result arrives through the observer registered in initView, not
        // through a return value.
        viewModel.initData()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icBackToolbar -> activity?.onBackPressed()
        }
    }

    /**
     * Row taps are ignored; only the action button does anything.
     */
    override fun click(position: Int, model: BlockContactModel?) {
    }

    override fun clickAction(position: Int, model: BlockContactModel?) {
        // The view model does nothing when the model is null.
        viewModel.unblockUser(model)
    }
}
