/*
 * Shows a full-screen list of official accounts. onCreate builds the view model through the SDK
 * factory, and initView wires the toolbar, the adapter and three LiveData observers.
 * onActivityCreated calls loadData, whose list, loading flag and error text come back through
 * those observers into the adapter, the progress bar and toasts. Tapping a row passes the item
 * back to the view model to open it. Both initView and onActivityCreated rely on viewModel, which
 * is assigned in onCreate.
 */
package com.jalrolix.mochasdknew.ui.official_account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class OfficialAccountFragment : BaseFragmentFullScreen() {
    companion object {
        /**
         * Attaches an empty argument bundle, so the fragment takes no parameters.
         */
        fun newInstance(): OfficialAccountFragment {
            val args = Bundle()
            val fragment = OfficialAccountFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_recycler_view
    }

    private lateinit var progressLoading: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: OfficialAccountViewModel
    /**
     * Created on first access and kept for the fragment instance, so the delegate set in initView
     * stays on this same adapter.
     */
    private val adapter: OfficialAccountAdapter by lazy {
        OfficialAccountAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = requireActivity().application
        val factory: ViewModelProvider.Factory = SDKViewModelFactory(app)
        // The ViewModel is scoped to this fragment, so it is reused across configuration changes
        // instead of being rebuilt.
        viewModel = ViewModelProvider(this, factory).get(OfficialAccountViewModel::class.java)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        setAppBar(view.findViewById<ViewGroup>(R.id.appBar))
        val tvTitleToolbar = view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)
        tvTitleToolbar?.setText(R.string.ms_official_account)
        // Passing this routes back-icon clicks to onClick below.
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)

        adapter.setDelegate(object : OfficialAccountAdapter.Delegate {
            override fun click(position: Int, data: OfficialAccount?) {
                viewModel.openOfficialAccount(activity,data)
            }

        })
        progressLoading = view.findViewById<ProgressBar>(R.id.progressLoading)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // A layout manager already set, for example from the layout XML, is kept; only a missing
        // one is replaced with a vertical, non-reversed list.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager =
                CustomLinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // Each emitted list is handed to the adapter whole.
        viewModel.dataLiveData.observe(this@OfficialAccountFragment, Observer { data ->
            adapter.updateItems(data)
        })
        // A null value counts as not loading: null or false hides the bar, and only true shows it.
        viewModel.isShowProcessing().observe(this@OfficialAccountFragment, Observer { isLoading ->
            progressLoading.visibility =
                if (isLoading != null && isLoading) View.VISIBLE else View.GONE
        })
        // Each error emission shows one toast.
        viewModel.errorContent.observe(this@OfficialAccountFragment, Observer {
            ToastUtils.showToastError(
                requireContext(), it
            )
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the fetch, and its results arrive through the observers registered in initView.
        viewModel.loadData()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Clicks on any other view id are ignored.
            R.id.icBackToolbar -> activity?.onBackPressed()
            else -> {
            }
        }
    }
}
