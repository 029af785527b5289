/*
 * Shows a full-screen list of call history entries inside a coordinator layout built in code. Once
 * the view exists, a coroutine registers the fragment as a call history listener and loads the
 * stored entries. It then posts back to the view to show either a placeholder image and text or
 * the list. Listener callbacks post to the recycler view and either build the list from one entry
 * when no adapter exists yet, or move or prepend items in the adapter. The listener is removed
 * when the view is destroyed.
 */
package com.jalrolix.mochasdknew.ui.call_history

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.listener.CallHistoryListener
import com.jalrolix.core.model.CallHistory
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.util.Utils

import kotlinx.coroutines.launch

class CallHistoryFragment : BaseFragmentFullScreen(), CallHistoryListener {

    lateinit var recyclerView: RecyclerView
    private var callAdapter: CallHistoryAdapter? = null
    /**
     * Holds the placeholder image and text added by showNoData, so initRecyclerView can detach
     * them once entries arrive.
     */
    private val noDataViews = mutableListOf<View>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        useCollapsing = false
        // The fragment must be added to a parent container, because a null container throws here.
        val rootLayout = createCoordinatorRoot(container!!)
        recyclerView = RecyclerView(requireActivity())
        recyclerView.setBackgroundResource(R.drawable.ms_bg_tablayout_home)
        val paramsRcv = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        )
        // ScrollingViewBehavior lays the list out below the app bar and scrolls it together with
        // that bar.
        paramsRcv.behavior = AppBarLayout.ScrollingViewBehavior()
        recyclerView.layoutParams = paramsRcv
        titleToolbar.text = getString(R.string.ms_call_history)
        icBackToolbar?.setImageResource(R.drawable.ms_ic_back)
        rootLayout.addView(recyclerView)
        applyListenerInset(rootLayout)
        return rootLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // View changes inside this coroutine go through view.post, so they run on the view's
        // thread.
        fragmentScope.launch(AppExecutors.instance.dispatcher) {
            val messageHandler = MessageHandlerImp.getInstance(requireContext())
            // The listener is registered before the load. If a callback arrives before the list is
            // shown, it builds the list from that single entry. The posted initRecyclerView then
            // replaces it with a new adapter holding the full list.
            messageHandler.addCallHistoryListener(this@CallHistoryFragment)
            val callHistoryList = messageHandler.getCallHistory()
            if (callHistoryList.isNullOrEmpty()) {
                view.post { showNoData() }
            } else {
                view.post { initRecyclerView(callHistoryList) }

            }
        }
    }

    private fun initRecyclerView(callHistoryList: List<CallHistory>) {
        // Detaches any placeholder views so they do not cover the list. The list is then cleared,
        // so a second call has nothing left to remove.
        noDataViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        noDataViews.clear()
        recyclerView.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
            // A tap opens the detail screen for the tapped entry. The cast requires the hosting
            // activity to be a MainChatActivity.
            callAdapter = CallHistoryAdapter { callHistory ->
                activity?.let {
                    (it as MainChatActivity).addFragmentWithSlide(
                        CallHistoryDetailFragment.newInstance(callHistory)
                        , true
                    )
                }
            }
            callAdapter?.submitList(callHistoryList)
            it.adapter = callAdapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the adapter cleared, a later callback takes the branch that builds a new adapter.
        callAdapter = null
        // Unregisters through the context held by the SDK manager. Nothing is removed when that
        // context is null.
        MochaSDKManager.getInstance().context?.let {
            MessageHandlerImp.getInstance(it).removeCallHistoryListener(this)
        }
    }

    private fun showNoData() {
        val ivTransaction = AppCompatImageView(activity as Context)
        // The image is 221 by 179 dp and sits centred in the coordinator root.
        ivTransaction.layoutParams = CoordinatorLayout.LayoutParams(
            Utils.dpToPx(221f, ivTransaction.context),
            Utils.dpToPx(179f, ivTransaction.context)
        ).apply {
            gravity = Gravity.CENTER
        }
        ivTransaction.setImageResource(R.drawable.ms_ic_no_call_history)
        (view as? CoordinatorLayout)?.addView(ivTransaction)
        val txtContent = AppCompatTextView(
            ContextThemeWrapper(
                requireActivity(),
                R.style.MSTextView_Content_Description
            )
        ).apply {
            layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                // The text is also centred, and its 210 dp top margin pushes it below the image.
                topMargin = Utils.dpToPx(210f, context)
            }
            text = getString(R.string.ms_no_call_history)
        }
        (view as? CoordinatorLayout)?.addView(txtContent)
        noDataViews.add(ivTransaction)
        noDataViews.add(txtContent)
    }

    override fun onCallHistoryChange(callHistory: CallHistory, childHistory: CallHistory) {
        super.onCallHistoryChange(callHistory, childHistory)
        recyclerView.post {
            if (callAdapter == null) {
                initRecyclerView(arrayListOf(callHistory))
            } else {
                // Does a linear search by equality and moves the matching entry to the top. For
                // example, a match at index 3 is removed, reinserted at 0, and reported with
                // notifyItemMoved(3, 0) and then notifyItemChanged(0) so row 0 is rebound. When
                // there is no match, the list is left unchanged.
                for (i in 0 until callAdapter!!.itemCount) {
                    if (callHistory == callAdapter!!.items!![i]) {
                        callAdapter?.items?.removeAt(i)
                        callAdapter?.items?.add(0, callHistory)
                        callAdapter?.notifyItemMoved(i, 0)
                        callAdapter?.notifyItemChanged(0)
                        break
                    }
                }
            }
        }

    }

    override fun onNewCallHistory(callHistory: CallHistory) {
        super.onNewCallHistory(callHistory)
        recyclerView.post {
            if (callAdapter == null) {
                initRecyclerView(arrayListOf(callHistory))
            } else {
                // A new entry always goes to position 0, so the newest call is shown first.
                callAdapter?.items?.add(0, callHistory)
                callAdapter?.notifyItemInserted(0)
            }
        }

    }

    companion object {
        fun newInstance() = CallHistoryFragment()
    }
}
