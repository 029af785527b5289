/*
 * Shows one scrolling list with a recent-calls section (a title plus at most two calls) above a
 * contacts section (a title plus the contacts), filled from ContactMainViewModel LiveData.
 * onCreate registers the observers, onCreateView builds the views and adapter in code, and
 * onActivityCreated starts loading through checkLoadData. The history rows always come first:
 * listHistory keeps a copy of them so a contact update can put them back, and oldSizeHistory
 * records how many leading rows to drop when new history arrives. Tapping a contact that is not
 * isReeng sends a user-info request, and handlePhoneNumberAction opens the chat or shows a dialog.
 */
package com.jalrolix.mochasdknew.ui.contact_main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.CallHistory
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.TitleModel
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.call_history.CallHistoryFragment
import com.jalrolix.mochasdknew.ui.dialog.CallOptionDialog
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.openConversation
import com.jalrolix.mochasdknew.util.showDialogNoChatWithNotUser
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class ContactMainFragment : BaseFragment() {

    private lateinit var viewModel: ContactMainViewModel
    private var recyclerView: RecyclerView? = null
    private var contactMainAdapter: ContactMainAdapter? = null
    /**
     * Copy of the history section's rows (its title plus up to two calls), placed at the front
     * whenever the contact list is rebuilt; it stays null until history has arrived.
     */
    private var listHistory: ArrayList<Any>? = null
    /**
     * Number of leading adapter rows that belong to the history section, so zero means no history
     * is shown yet.
     */
    private var oldSizeHistory: Int = 0
    private var viewNoConversation: View? = null
    /**
     * Row of the last contact that needed a user-info lookup; -1 until one is tapped.
     */
    private var currentPositionClick: Int = -1

    private lateinit var frameRoot: FrameLayout
    /**
     * Set once loading has started so that later checkLoadData calls do nothing.
     */
    private var isLoadedData = false

    companion object {
        fun newInstance(): ContactMainFragment {
            val args = Bundle()
            val fragment = ContactMainFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory)[ContactMainViewModel::class.java]

        viewModel.contactLiveData.observe(this) { list ->
            handleContactList(list)
        }

        // Without the SDK's own contact list, only observe load-more results
        if (!MochaSDKManager.getInstance().isUseContact) {
            viewModel.loadMoreDataLiveData.observe(this) { list ->
                ignoreLoadMore(list)
            }
        }

        viewModel.historyCallLiveData.observe(this) { list ->
            handleHistoryCall(list)
        }

        viewModel.phoneNumberAction.observe(this) {
            handlePhoneNumberAction(it)
        }
    }


    private fun handleContactList(list: ArrayList<out Any>?) {
        hideLoading()
        // An empty or null contact list leaves the adapter unchanged and only rechecks the
        // empty-state view.
        if (list != null && list.isNotEmpty()) {
            val items: ArrayList<Any> = arrayListOf()
            if (listHistory != null) {
                items.addAll(listHistory!!)
            }
            // Type 1 marks the contact title and type 0 the history title; the see-all link is
            // hidden here.
            val title = TitleModel(getString(R.string.ms_contact), 1, false)
            items.add(title)
            items.addAll(list)
            contactMainAdapter?.submitList(items)
        }
        checkShowNoConversation()
    }

    private fun handleHistoryCall(list: List<Any>?) {
        if (list != null && list.isNotEmpty()) {
            val items: ArrayList<Any> = arrayListOf()
            // The first history update creates a new title. Later updates reuse the title already
            // at row 0 and only change whether its see-all link shows.
            if (oldSizeHistory == 0) {
                val title = TitleModel(getString(R.string.ms_recent_call), 0, list.size > 2)
                items.add(title)
            } else {
                val adapterItem = contactMainAdapter?.items?.get(0)
                if (adapterItem is TitleModel) {
                    adapterItem.isShowAll = list.size > 2
                }
                items.add(contactMainAdapter?.items?.get(0)!!)
            }
            // Only the first two calls are shown; the see-all link appears only when more exist.
            items.addAll(list.subList(0, if (list.size > 2) 2 else list.size))
            if (listHistory == null) {
                listHistory = arrayListOf()
            } else {
                listHistory!!.clear()
            }
            listHistory!!.addAll(items)
            // remove old history
            val currentItems = contactMainAdapter?.items
            if (currentItems != null) {
                // Drops the previous history rows from the front of the current list, so only the
                // contact rows remain before the new history is placed ahead of them.
                while (oldSizeHistory > 0) {
                    currentItems.removeAt(0)
                    oldSizeHistory--
                }
                items.addAll(currentItems)
            }

            // Example: five calls give a title plus two rows, so 3; one call gives a title plus
            // one row, so 2.
            oldSizeHistory = if (list.size > 2) 3 else list.size + 1
            contactMainAdapter?.submitList(items)
        }
        checkShowNoConversation()
    }

    // Load-more results are not used here
    private fun ignoreLoadMore(list: List<Any>?) {

    }

    private fun handlePhoneNumberAction(result: Resource<PhoneNumber>) {
        if (result.state == Resource.State.SUCCESS) {
            if (result.value == null || !result.value!!.isCanOpenChat) {
                activity.showDialogNoChatWithNotUser()
            } else {
                // Redraws the tapped row before opening the chat. This is skipped when the row is
                // 0 or no row was tapped.
                if (currentPositionClick > 0) contactMainAdapter?.notifyItemChanged(
                    currentPositionClick
                )

                activity?.openConversation(result.value!!)
            }
        } else {
            ToastUtils.showToast(activity, R.string.ms_error_occur)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root is a FrameLayout so that the empty-state view can later be placed over the
        // list.
        frameRoot = FrameLayout(requireActivity())
        frameRoot.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val recyclerView = RecyclerView(requireActivity())
        recyclerView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        recyclerView.layoutManager =
            CustomLinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val contactHandler = ContactHandler.getInstance(requireContext())
        contactMainAdapter = ContactMainAdapter(contactHandler)
        contactMainAdapter?.clickListener = (object : ContactMainAdapter.ClickListener {
            // The type argument is not used; both titles open the full call history.
            override fun clickSeeAll(type: Int) {
                activity?.let {
                    (it as MainChatActivity).addFragmentWithSlide(CallHistoryFragment.newInstance(), true)
                }
            }

            override fun clickCall(phoneNumber: PhoneNumber, type: Int) {
                activity?.let {
                    if (it is MainChatActivity) {
                        // Type 1 asks for a video call, which always goes out directly. Any other
                        // type is a voice call.
                        val isVideoCall = type == 1
                        val phoneNumberString: String = phoneNumber.jidNumber ?: ""
                        if (isVideoCall) {
                            it.startCall(
                                phoneNumberString,
                                isVideoCallRequest = true,
                                isCallout = false
                            )
                            return
                        }

                        // When call-out is enabled, a dialog lets the user choose between a data
                        // call and a call-out. Otherwise a data call starts at once.
                        if (MochaSDKManager.getInstance().checkEnableCallOut()) {
                            val dialog =
                                CallOptionDialog.newInstance(phoneNumberString, enableCallOut = true)
                            dialog.listener = (object : CallOptionDialog.CallOptionListener {
                                override fun onClickCallData(phoneNumberString: String) {
                                    it.startCall(
                                        phoneNumberString,
                                        isVideoCallRequest = false,
                                        isCallout = false
                                    )
                                }

                                override fun onClickCallOut(phoneNumberString: String) {
                                    it.startCall(phoneNumberString, isVideoCallRequest = false, isCallout = true)
                                }
                            })
                            dialog.show(
                                childFragmentManager,
                                "CallOptionDialog"
                            )
                        } else {
                            it.startCall(phoneNumberString, isVideoCallRequest = false, isCallout = false)
                        }
                    }
                }
            }

            override fun click(item: Any?, position: Int) {
                if (item is PhoneNumber) {
                    // Contacts that are not isReeng first need a user-info lookup, and the result
                    // comes back through phoneNumberAction. A null jidNumber throws here.
                    if (!item.isReeng) {
                        currentPositionClick = position
                        viewModel.getUserInfo(item.jidNumber!!)
                    } else {
                        activity?.openConversation(item)
                    }
                } else if (item is CallHistory) {
                    // Call-history rows open the chat with the friend's number directly.
                    activity?.openConversation(item.friendNumber)
                }
            }
        })

        frameRoot.addView(recyclerView)
        recyclerView.adapter = contactMainAdapter
        // Kept in the field because the local variable of the same name hides it inside this
        // method.
        this.recyclerView = recyclerView

        return frameRoot
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading is shown only in the mode where the SDK's own contact list is not used;
        // handleContactList hides it.
        if (!MochaSDKManager.getInstance().isUseContact) {
            showLoading()
        }
        checkLoadData()
    }

    fun checkLoadData() {
        if (isLoadedData) return
        // kiểm tra load data 1 lần duy nhất
        activity?.let {
            // Loading starts only when page 1 of the activity is selected. Otherwise the flag
            // stays false so that a later call can try again.
            if ((it as MainChatActivity).currentSelectMainPage() == 1) {
                isLoadedData = true
                viewModel.loadPhoneNumber()
                viewModel.loadCallHistory()
            }
        }
    }

    private fun showNoConversationView() {
        // The view is inflated and added only the first time, centred and 50 dp above the centre
        // line. Later calls only make it visible again.
        if (viewNoConversation == null) {
            viewNoConversation =
                LayoutInflater.from(context!!).inflate(R.layout.ms_layout_no_conversation, frameRoot, false)
            val layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            layoutParams.gravity = Gravity.CENTER
            layoutParams.bottomMargin = Utils.dpToPx(50f, requireContext())
            viewNoConversation?.layoutParams = layoutParams
            frameRoot.addView(viewNoConversation)
        } else {
            viewNoConversation?.visibility = View.VISIBLE
        }
    }

    private fun hideNoConversationView() {
        viewNoConversation?.visibility = View.GONE
    }

    private fun checkShowNoConversation() {
        // The empty-state view shows when there is no adapter or the adapter has no rows,
        // including history rows.
        if (contactMainAdapter != null && contactMainAdapter?.itemCount != 0) {
            hideNoConversationView()
        } else {
            showNoConversationView()
        }
    }
}
