/*
 * Shows the conversation list in a RecyclerView and keeps it in step with LiveData from
 * ConversationListViewModel, the activity-scoped MainViewModel and sticky EventBus events. Data
 * observers are registered once in onCreate with the fragment as owner, and they pass each
 * emission to adapterController through safe calls, so nothing happens while it is null. After
 * full loads and additions, checkShowNowConversation shows or hides an empty-state view that lives
 * inside frameRoot. EventBus is registered in onActivityCreated and unregistered in onDetach.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.backup_restore.backup.BackupManager
import com.jalrolix.mochasdknew.model.event.DeleteHistoryMessageEvent
import com.jalrolix.mochasdknew.model.event.RefreshListConversationEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class ConversationListFragment : BaseListConversationFragment<ConversationListViewModel>() {
    /**
     * Set to the size of eventMoveLiveData's current value when conversations are added, and reset
     * to 0 once the next move event has been handed to the controller.
     */
    private var offset: Int = 0

    /**
     * -1 means no row is remembered; it grows by the size of each added batch and goes back to -1
     * on any menu event.
     */
    private var positionLongClick: Int = -1
    private var isLoadingMore = false

    private var isSetElevated = false

    /**
     * Becomes true on the first list or load-more emission; it gates the one-time auto backup and
     * whether initView shows the empty view right away.
     */
    private var isInitData = false

    private lateinit var frameRoot: FrameLayout

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_list_conversation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the fragment rather than the view as owner keeps these observers across
        // view recreation, so they are added only once.
        observerLiveData()
    }

    override fun initViewModel() {
        (activity)?.let {
            // Requires the host to be MainChatActivity, because its viewModelFactory builds the
            // view model; any other host fails the cast.
            viewModel = ViewModelProvider(this, (it as MainChatActivity).viewModelFactory)[ConversationListViewModel::class.java]
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {

        /*call init view from parent*/
        super.initView(view, savedInstanceState)

        frameRoot = view.findViewById(R.id.frameRoot) as FrameLayout

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewConversation)
        recyclerView?.layoutManager = CustomLinearLayoutManager(
                recyclerView!!.context,
                LinearLayoutManager.VERTICAL,
                false
        )

        recyclerView?.setHasFixedSize(true)
        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

            }
        })

        createAdapter()


        recyclerView?.adapter = conversationListAdapter

        // If data arrived before this view existed, no new list emission may come to call
        // checkShowNowConversation, so an empty adapter shows the empty state here.
        if (isInitData && conversationListAdapter?.itemCount == 0) {
            showNoConversationView()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            if (it is MainChatActivity) {
                // Scoped to the activity, so this is the same MainViewModel instance that
                // ConversationMenuBottomSheet posts its clicks to.
                mainViewModel = ViewModelProvider(it, it.viewModelFactory)[MainViewModel::class.java]
            }
        }
        // These observers use viewLifecycleOwner, so they stop with the view and are added again
        // each time onActivityCreated runs.
        mainViewModel.eventPhoneChangeLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            adapterController?.eventsPhoneActionChange(it)
        })
        mainViewModel.eventMenuConversationLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            handleMenuClick(it)
        })

        // Only a true value rebinds every row; false or null does nothing.
        mainViewModel.eventSetReadAll.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it == true) {
                conversationListAdapter?.notifyDataSetChanged()
            }
        })
        // The guard stops a second register call when onActivityCreated runs again for a rebuilt
        // view, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        isSetElevated = false
        // The empty view belongs to the old frameRoot, so dropping the reference makes
        // showNoConversationView inflate a new one into the next root.
        if (viewNoConversation != null) {
            frameRoot.removeView(viewNoConversation)
            viewNoConversation = null
        }
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        conversationListAdapter = null
        adapterController = null
    }

    private fun handleMenuClick(eventId: Int) {
        // Any menu event, whatever its id, clears the selection in MainViewModel and forgets the
        // long-pressed row.
        mainViewModel.setConversationMenuSelect(null)
        positionLongClick = -1
    }

    override fun checkShowNowConversation() {
        // A null adapter counts as empty, so it shows the empty view just as an item count of 0
        // does.
        if (conversationListAdapter != null && conversationListAdapter?.itemCount != 0) {
            removeNoConversationView()
        } else {
            showNoConversationView()
        }
    }

    private fun observerLiveData() {
        viewModel.conversationsLoadMoreLiveData.observe(this, Observer {
            isInitData = true
            Timber.d("conversationsLoadMoreLiveData size: ${it.size}")
            adapterController?.addConversations(it.toMutableList(), false)
        })

        viewModel.listConversationLiveData.observe(this, Observer {
            Timber.d("listConversationLiveData  size: ${it.size}")
            // The backup runs only if this is the first data to arrive; if a load-more emission
            // came first, isInitData is already true and the backup is skipped.
            if (!isInitData) {
                BackupManager.autoBackupMessage(activity)
            }
            isInitData = true
            adapterController?.addConversations(it.toMutableList(), true)
            checkShowNowConversation()
        })

        viewModel.listConversationChangedLiveData.observe(this, Observer {
            Timber.d("listConversationChangedLiveData:${it.size}")
            adapterController?.listChanged(it.toMutableList())
        })

        viewModel.eventConversationChangeLiveData.observe(this, Observer {
            Timber.d("eventConversationChangeLiveData:${it.size}")
            adapterController?.listConversationChange(it)
        })

        viewModel.eventAddConversationLiveData.observe(this, Observer {
            Timber.d("add conversation LiveData observer:${it.size}")
            // The move list's current size is read before the insert, so the next move event is
            // shifted by it; for example, a move list of 3 entries gives movementActions an offset
            // of 3.
            offset = viewModel.eventMoveLiveData.value?.size ?: 0
            adapterController?.addNewConversations(it)
            // Shifts the remembered long-press index by the number of conversations just added.
            positionLongClick += it.size
            checkShowNowConversation()
        })

        viewModel.eventMoveLiveData.observe(this, Observer {
            // offset is 0 here unless an add event has set it since the last move.
            adapterController?.movementActions(it, offset)
            offset = 0
        })


        // The search icon is flagged when the hidden unread count is above zero; a host other than
        // MainChatActivity ignores it.
        viewModel.liveDataUnreadHiddenMessage.observe(this, Observer {
            (activity as? MainChatActivity)?.updateSearchStateIcon(it > 0)
        })
    }

    private fun showNoConversationView() {
        // Inflated once per view without attaching, then added to the centre of the screen and
        // raised by a 50dp bottom margin; later calls only make it visible again.
        if (viewNoConversation == null) {
            viewNoConversation = LayoutInflater.from(requireContext()).inflate(
                    R.layout.ms_layout_no_conversation,
                    frameRoot,
                    false
            )
            val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            lp.bottomMargin = Utils.dpToPx(50f, requireContext())
            viewNoConversation?.layoutParams = lp

            frameRoot.addView(viewNoConversation)
        } else {
            viewNoConversation!!.visibility = View.VISIBLE
        }

    }

    private fun removeNoConversationView() {
        // Hidden rather than removed, so showNoConversationView can show it again without
        // inflating it.
        viewNoConversation?.visibility = View.GONE
    }

    /**
     * Because the event is sticky, it is also delivered when the fragment registers, and it runs
     * on the main thread; it is removed afterwards so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteHistoryMessageEvent) {
        if (isActivityAlive(this@ConversationListFragment)) {
            val key = event.conversation.conversationKey
            adapterController?.deleteHistoryMessageConversationChange(key)
        }
        // The sticky event is removed even when the activity check fails, so in that case it is
        // dropped unhandled.
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshListConversationEvent) {
        if (isActivityAlive(this@ConversationListFragment)) {
            // The reloaded list comes back through listConversationLiveData, which updates the
            // adapter and the empty state.
            viewModel.loadConversation()
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    companion object {
        fun newInstance(): ConversationListFragment {
            return ConversationListFragment()
        }
    }
}
