/*
 * Shows group conversations in a RecyclerView inside a FrameLayout built in code, with a centered
 * placeholder when the list is empty. The LiveData observers in onCreate send the full list,
 * changes, additions and moves from ListGroupViewModel to the adapter or adapterController, and
 * the adapter is created lazily once data arrives. onActivityCreated starts a one-time group load,
 * adds API results to the adapter and toggles the loading view. Sticky delete-history events
 * arrive through EventBus, which is registered after the activity is created and unregistered on
 * detach.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.event.DeleteHistoryMessageEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class ListGroupFragment : BaseListConversationFragment<ListGroupViewModel>() {
    private lateinit var frameRoot: FrameLayout
    /**
     * Set when checkLoadData starts a load, so loadGroup runs at most once for this fragment
     * instance.
     */
    private var isLoadedData = false
    /**
     * Moved forward by the size of each added batch, so starting at -1 and adding two
     * conversations gives 1.
     */
    private var positionLongClick = -1
    /**
     * Passed to movementActions and reset to 0 after each move event, so a value applies to one
     * move only.
     */
    private var offset = 0

    companion object {
        fun newInstance(): ListGroupFragment {
            val args = Bundle()
            val fragment = ListGroupFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the host activity with its factory, so this fragment shares the MainViewModel
        // instance with the rest of that activity.
        if (activity != null && activity is MainChatActivity) {
            mainViewModel =
                ViewModelProvider(
                    activity as MainChatActivity,
                    (activity as MainChatActivity).viewModelFactory
                ).get(MainViewModel::class.java)
        }
        // Owned by the fragment rather than the view, so these observers exist before
        // onCreateView; if data arrives while recyclerView is still null, no adapter is created
        // and the submit is skipped.
        viewModel.listGroupConversationLiveData.observe(this, Observer {
            if (it.isNotEmpty()) {
                checkCreateAdapter()
                conversationListAdapter?.submitList(it)
            }
            // Runs for empty lists too, so an empty result shows the placeholder.
            checkShowNowConversation()
        })
        viewModel.eventConversationChangeLiveData.observe(this, Observer {
            Timber.d("eventConversationChangeLiveData:${it.size}")
            adapterController?.listConversationChange(it)
        })
        viewModel.eventAddConversationLiveData.observe(this, Observer {
            Timber.d("add conversation LiveData observer:${it.size}")
            checkCreateAdapter()
            adapterController?.addNewConversations(it)
            positionLongClick += it.size
            checkShowNowConversation()
        })

        viewModel.eventMoveLiveData.observe(this, Observer {
            adapterController?.movementActions(it, offset)
            offset = 0
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in a field because showNoConversationView later adds the placeholder to this same
        // root.
        frameRoot = FrameLayout(requireActivity())
        frameRoot.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val view = RecyclerView(requireActivity())
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.layoutManager =
            CustomLinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        frameRoot.addView(view)
        recyclerView = view
        return frameRoot
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before the API observer is attached, so the load request goes out first.
        checkLoadData()
        viewModel.conversationApiLiveData.observe(viewLifecycleOwner, Observer {
            // A null resource counts as not loading: it hides the loader and only rechecks the
            // placeholder.
            if (it?.state == Resource.State.LOADING) {
                showLoading()
            } else {
                hideLoading()
                it?.value?.let { messageThreadList ->
                    if (messageThreadList.isNotEmpty()) {
                        checkCreateAdapter()
                        conversationListAdapter?.addItems(messageThreadList)
                    }
                }
                checkShowNowConversation()
            }

        })
        mainViewModel.eventSetReadAll.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it) {
                    // Only a true flag redraws every row; false or null leave the list untouched.
                    conversationListAdapter?.notifyDataSetChanged()
                }
            }
        })

        // The guard stops a second register call while this instance is still registered, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory)
            .get(ListGroupViewModel::class.java)
    }

    private fun checkCreateAdapter() {
        if (conversationListAdapter == null) {
            // The adapter is created only once the RecyclerView exists.
            recyclerView?.let {
                createAdapter()
            }
        }
    }

    override fun checkShowNowConversation() {
        // A null adapter or null items list counts as empty.
        if (conversationListAdapter?.items?.isNotEmpty() == true) {
            hideNoConversationView()
        } else {
            showNoConversationView()
        }
    }

    private fun showNoConversationView() {
        if (viewNoConversation == null) {
            // Inflated once without attaching, then added to frameRoot centered and lifted by a
            // 50dp bottom margin; later calls only make it visible again.
            viewNoConversation = LayoutInflater.from(context!!).inflate(
                R.layout.ms_layout_no_conversation, frameRoot, false
            )
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            params.bottomMargin = Utils.dpToPx(50f, requireContext())
            viewNoConversation?.layoutParams = params
            frameRoot.addView(viewNoConversation)
        } else {
            viewNoConversation!!.visibility = View.VISIBLE
        }
    }

    private fun hideNoConversationView() {
        if (viewNoConversation != null) {
            viewNoConversation!!.visibility = View.GONE
        }
    }

    fun checkLoadData() {
        if (isLoadedData)
            return
        // Loads only when the activity reports page 2 as selected; otherwise isLoadedData stays
        // false, so a later call can still load.
        if (activity != null && (activity as MainChatActivity).currentSelectMainPage() == 2) {
            isLoadedData = true
            viewModel?.loadGroup()
        }
    }

    override fun onDetach() {
        // Pairs with the registration in onActivityCreated.
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    /**
     * Being sticky, an event posted before registration is still delivered on the main thread once
     * the fragment registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteHistoryEvent(event: DeleteHistoryMessageEvent) {
        if (isActivityAlive(this)) {
            adapterController?.deleteHistoryMessageConversationChange(event.conversation.conversationKey)
        }
        // Removed even when the activity is not alive, so the same event is not delivered again on
        // the next registration.
        EventBus.getDefault().removeStickyEvent(event)
    }
}
