/*
 * Shows the saved messages as a full-screen list with a toolbar and an empty-state panel. The view
 * model is built in onCreate. The views and the LiveData observer are set up in initView, and
 * loading starts from onActivityCreated. Each list the observer receives toggles the empty panel
 * and refreshes the adapter. Row taps return through the adapter delegate: a content tap opens the
 * conversation, and the action button asks for confirmation before removing the item.
 */
package com.jalrolix.mochasdknew.ui.saved_messages

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.database.entity.NoteMessage
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class SavedMessageFragment : BaseFragmentFullScreen(),
    SavedMessageAdapter.Delegate {

    private lateinit var viewModel: SavedMessageViewModel

    /**
     * The adapter is created lazily on first access, which happens in initView.
     */
    private val adapter: SavedMessageAdapter by lazy { SavedMessageAdapter() }

    private lateinit var recyclerView: RecyclerView

    private var viewNoData: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        val factory = SDKViewModelFactory(application)
        // The provider is scoped to this fragment, so the same view model outlives configuration
        // changes while the fragment exists.
        viewModel = ViewModelProvider(this, factory).get(SavedMessageViewModel::class.java)
    }

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_recycler_view

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icBackToolbar -> activity?.onBackPressed()
        }
    }

    companion object {

        fun newInstance(): SavedMessageFragment {
            val bundle = Bundle()
            val fragment = SavedMessageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        setAppBar(view.findViewById(R.id.appBar))
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_saved_messages)
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)
        adapter.delegate = this
        recyclerView = view.findViewById(R.id.recyclerView)
        // A layout manager is added only when the layout did not already supply one.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager =
                CustomLinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        // Fixed size lets RecyclerView skip measuring itself again when items change.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        viewNoData = view.findViewById(R.id.layoutNoData)
        viewNoData?.apply {
            findViewById<AppCompatImageView>(R.id.ivNoData)?.setImageResource(R.drawable.ms_ic_no_saved_message)
            findViewById<AppCompatTextView>(R.id.tvTitleNoData)?.setText(R.string.ms_title_no_saved_message)
            findViewById<AppCompatTextView>(R.id.tvMessageNoData)?.setText(R.string.ms_msg_no_saved_message)
        }
        // A null or empty list shows the no-data panel, and the list is passed to updateItems in
        // either case.
        viewModel.dataLiveData.observe(this) {
            viewNoData?.visibility = if (it == null || it.isEmpty()) View.VISIBLE else View.GONE
            adapter.updateItems(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreate, so viewModel is already assigned here.
        viewModel.initData()
    }

    override fun click(position: Int, item: NoteMessage?) {

        viewModel.openConversation(activity, item)
    }

    override fun clickAction(position: Int, item: NoteMessage?) {
        // The unsave label sits on the cancel button, so removal runs in cancelCallback. The
        // confirm button, labelled to go back, has no callback here.
        DialogConfirm.Builder()
            .setMessage(getString(R.string.ms_msg_unsave_message, item?.name))
            .setIdTextConfirm(R.string.ms_come_back)
            .setIdTextCancel(R.string.ms_unsave)
            .setTitle(getString(R.string.ms_title_unsave_message))
            .cancelCallback {
                viewModel.removeItem(item)
            }.show(fragmentManager!!)
    }
}
