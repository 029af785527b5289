/*
 * Shows the member management screen for one group conversation as a ViewPager2 with an
 * all-members page, an admin page and, for admins only, a pending-request page. onCreate loads the
 * conversation synchronously and closes the screen if it is missing. onActivityCreated then
 * subscribes to the view model's LiveData, and each page's list is either appended or refilled in
 * place as it arrives. Row menus store the tapped position, tab and admin flag in fields, and the
 * result observers read and reset them to patch lists without a reload.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalrolix.core.model.Resource
import com.jalrolix.core.xmpp.response.IQGroupResult
import com.jalrolix.core.xmpp.response.KickGroupResult
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.model.PendingMemberActionProvisional
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.openProfileUserScreen

class ManagerMemberFragment :
    BaseFragmentFullScreen() {

    /**
     * Holds the factory and the ids given to menu items in handleClickMenuMember, which the
     * dialog's click handler matches again.
     */
    companion object {
        const val CONVERSATION_KEY = "conversation_key"
        /**
         * Builds the fragment with the conversation key in its arguments; onCreate closes the
         * screen when that key is absent or empty.
         */
        fun newInstance(conversationKey: String): ManagerMemberFragment {
            val bundle = Bundle()
            bundle.putString(CONVERSATION_KEY, conversationKey)
            val fragment = ManagerMemberFragment()
            fragment.arguments = bundle
            return fragment
        }

        const val SHOW_INFORMATION_MENU = 2
        const val LEAVE_GROUP_MENU = 1
        const val EXIT_MENU = 0
        const val MAKE_ADMIN_MENU = 3
        const val KICK_OUT_MENU = 4
        const val REMOVE_ADMIN_MENU = 5
    }

    /**
     * Holds whether the user counted as admin, judged by role != 3, at the last role-change event.
     * It starts false, so the first such event for an admin calls changeAdmin.
     */
    private var oldIsAdmin: Boolean = false
    private lateinit var currentConversation: Conversation
    private var conversationKey: String? = null

    lateinit var managerMemberViewModel: ManagerMemberViewModel

    private var tvTitleToolbar: AppCompatTextView? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var icAddMember: AppCompatImageView

    /**
     * Records which tab the row whose menu an admin last opened came from: true means the admin
     * page. The kick observer reads it to choose which lists to trim.
     */
    private var isTabAdminClick = false

    /**
     * The adapter is created on first use, which is onCreate setting isAdmin. Row callbacks go to
     * the member menu, to approving or rejecting a pending member, and to the view model's
     * make-as-admin flow.
     */
    private val manaPageAdapter: ManagerMemberPageAdapter by lazy {
        ManagerMemberPageAdapter().apply {
            clickListener = (object : ManagerMemberPageAdapter.ClickListener {
                override fun clickMenu(number: PhoneNumber, itemPosition: Int, isTabAdminClick: Boolean) {
                    handleClickMenuMember(number, itemPosition = itemPosition, isTabAdminClick = isTabAdminClick)
                }
                override fun clickPendingMemberAction(number: PhoneNumber, itemPosition: Int, isApproved: Boolean) {
                    managerMemberViewModel.setPendingMemberAction(
                        phoneNumber = number,
                        position = itemPosition,
                        isApprove = isApproved
                    )
                }
                override fun clickMakeAsAdmin() {
                    managerMemberViewModel.makeAsAdmin(this@ManagerMemberFragment)
                }
            })
        }
    }

    /**
     * Records whether the member last targeted from an admin's menu is an admin. Only then does a
     * kick started from the all page also trim the admin list.
     */
    private var isKickAdmin = false

    /**
     * Holds the adapter row of the member last targeted from an admin's menu, or -1 when there is
     * none. Result observers use it to remove one row, then reset it.
     */
    private var currentPositionAction = -1

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_manager_member
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory comes from the host activity, so this cast throws if the host is not
        // MainChatActivity.
        managerMemberViewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory).get(
            ManagerMemberViewModel::class.java)
        conversationKey = arguments?.getString(CONVERSATION_KEY, null)
        if (conversationKey.isNullOrEmpty()) {
            activity?.onBackPressed()
            return
        }
        // loadConversation must fill conversation before the next line reads it. When conversation
        // stays null the screen closes and currentConversation stays uninitialized, which
        // onActivityCreated checks.
        managerMemberViewModel.loadConversation(conversationKey!!)
        if(managerMemberViewModel.conversation == null){
            activity?.onBackPressed()
            return
        } else {
            currentConversation = managerMemberViewModel.conversation!!
        }
        // Rows need the admin flag before any page is bound.
        manaPageAdapter.isAdmin = (currentConversation.isAdmin)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        setAppBar(view.findViewById(R.id.appBar))
        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
        icAddMember = view.findViewById(R.id.icAddMember)

        viewPager.adapter = manaPageAdapter

        // Tab titles follow page order: 0 is all, 1 is admin and 2 is pending. A tab exists only
        // for pages the adapter already holds.
        TabLayoutMediator(tabLayout, viewPager){ tab, position ->
            tab.text = when(position){
                0-> getString(R.string.ms_all)
                1-> getString(R.string.ms_admin)
                2-> getString(R.string.ms_pending)
                else -> ""
            }
        }.attach()

        icAddMember.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Skips all wiring when onCreate has already closed the screen.
        if (conversationKey.isNullOrEmpty() || !::currentConversation.isInitialized) return

        managerMemberViewModel.loadMemberList(conversationKey!!)

        managerMemberViewModel.conversationLiveData.observe(this@ManagerMemberFragment, Observer { conversation ->
            this.currentConversation = conversation
            // The add icon is hidden, keeping its space, only when the user is neither admin nor
            // allowed by the group to add members; event 13 applies the same rule.
            tvTitleToolbar?.setText(if (conversation.isAdmin) R.string.ms_manager_member else R.string.ms_member)
            val visibility = if (!conversation.isAdmin && !conversation.isPermissionGroupAddMember()) View.INVISIBLE else View.VISIBLE
            icAddMember.visibility = visibility
        })

        // The first list is appended as page 0. Later lists refill that page's existing ArrayList
        // in place and rebind it.
        managerMemberViewModel.listAllMemberLiveData.observe(this@ManagerMemberFragment, Observer { listData ->
            if (manaPageAdapter.itemCount > 0) {
                val listCurrent = manaPageAdapter.items?.get(0)
                if (listCurrent is ArrayList<*>) {
                    (listCurrent as ArrayList<Any?>).apply {
                        clear()
                        addAll(listData)
                    }
                }

                manaPageAdapter.notifyItemChanged(0)
            } else {
                manaPageAdapter.addItem(listData)
            }
        })

        // Page 1 is refilled in place when it exists. Otherwise the admin list is appended, which
        // makes it page 1 only if the all page arrived first.
        managerMemberViewModel.listAdminLiveData.observe(this@ManagerMemberFragment, Observer { listData ->
            if (manaPageAdapter.itemCount > 1) {
                val listCurrent = manaPageAdapter.items?.get(1)
                if (listCurrent is ArrayList<*>) {
                    (listCurrent as ArrayList<Any?>).apply {
                        clear()
                        addAll(listData)
                    }
                }
                manaPageAdapter.notifyItemChanged(1)
            } else {
                manaPageAdapter.addItem(listData)
                // A pending list that came before the member pages goes to page 2 now.
                if (currentConversation.isAdmin) managerMemberViewModel.listPendingLiveData.value?.let { manaPageAdapter.addItem(it) }
            }
        })

        // The make-admin option appears on the all page only, so only page 0 is rebound.
        managerMemberViewModel.showMakeAdmin.observe(this@ManagerMemberFragment, Observer {
            manaPageAdapter.showMakeAdmin = (it)
            if (manaPageAdapter.itemCount > 0) {
                manaPageAdapter.notifyItemChanged(0)
            }
        })

        managerMemberViewModel.kickMemberResultLiveData.observe(this@ManagerMemberFragment, Observer { kickGroupResult: KickGroupResult ->
            hideDialogLoading()
            // On code 200 the targeted row leaves both the visible page and the other page's
            // backing list, and the action state is cleared. Any other code shows a toast and
            // keeps the state.
            if (kickGroupResult.code == 200) {
                if (currentPositionAction >= 0) {
                    if(isTabAdminClick){
                        // viewPager[0] is ViewPager2's inner RecyclerView, and adapter position 1
                        // is the admin page's holder.
                        val itemView = (viewPager[0] as RecyclerView).findViewHolderForAdapterPosition(1)
                        if (itemView is ManagerMemberPageAdapter.PageViewHolder) {
                            itemView.removeItem(currentPositionAction)
                        }
                        // For an admin, the all list uses the same index as the admin list;
                        // otherwise it uses one higher. For example, row 3 on the admin tab as a
                        // non-admin removes index 4 from page 0.
                        if(currentConversation.isAdmin){
                            val listCurrent = manaPageAdapter.getItemPosition(0)
                            if (listCurrent != null) {
                                (listCurrent as ArrayList<Any?>).removeAt(currentPositionAction)
                            }
                        }else{
                            val listCurrent = manaPageAdapter.getItemPosition(0)
                            if (listCurrent != null) {
                                (listCurrent as ArrayList<Any?>).removeAt(currentPositionAction+1)
                            }
                        }
                        manaPageAdapter.notifyItemChanged(0)
                    }else{
                        // A kick started from the all page removes the row from page 0. Page 1's
                        // list loses a row only if the member was an admin: at the same index for
                        // an admin, one lower otherwise.
                        val itemView = (viewPager[0] as RecyclerView).findViewHolderForAdapterPosition(0)
                        if (itemView is ManagerMemberPageAdapter.PageViewHolder) {
                            itemView.removeItem(currentPositionAction)
                        }
                        if(isKickAdmin){
                            if(currentConversation.isAdmin){
                                val listCurrent = manaPageAdapter.getItemPosition(1)
                                if (listCurrent != null) {
                                    (listCurrent as ArrayList<Any?>).removeAt(currentPositionAction)
                                }
                            }else{
                                val listCurrent = manaPageAdapter.getItemPosition(1)
                                if (listCurrent != null) {
                                    (listCurrent as ArrayList<Any?>).removeAt(currentPositionAction-1)
                                }
                            }
                        }
                        manaPageAdapter.notifyItemChanged(1)
                    }

                } else {
                    // With no recorded row, the list is reloaded instead of patched.
                    managerMemberViewModel.loadMemberList(conversationKey!!)
                }

                currentPositionAction = -1
                isKickAdmin = false
                isTabAdminClick = false

            } else {
                ToastUtils.showToast(requireContext(), getString(R.string.ms_error_occur))
            }
        })

        // Every make-admin result reloads the member list, whether it succeeded or failed.
        managerMemberViewModel.makeAdminResultLiveData.observe(this@ManagerMemberFragment, Observer { iqGroupResult: IQGroupResult ->
            managerMemberViewModel.loadMemberList(conversationKey!!)
            currentPositionAction = -1
        })

        // Removing an admin removes the row only from the admin page. Any other result reloads
        // the member list.
        managerMemberViewModel.removeAdminResultLiveData.observe(this@ManagerMemberFragment, Observer { iqGroupResult: IQGroupResult ->
            if (iqGroupResult.code == 200 && currentPositionAction >= 0) {
                val itemView = (viewPager[0] as RecyclerView).findViewHolderForAdapterPosition(1)
                if (itemView is ManagerMemberPageAdapter.PageViewHolder) {
                    itemView.removeItem(currentPositionAction)
                }
            } else {
                managerMemberViewModel.loadMemberList(conversationKey!!)
            }
            currentPositionAction = -1
        })

        // Values are handled in list order, since several can arrive together.
        managerMemberViewModel.eventGroupChange.observe(this@ManagerMemberFragment, Observer { valuesList ->
            val listValue = valuesList.iterator()
            while (listValue.hasNext()) {
                val value = listValue.next()
                // Group change event codes
                when (value) {
                    // Codes 4 and 7 reload members, and also pending requests while the user is
                    // admin.
                    4, 7 ->{
                        conversationKey?.run {
                            managerMemberViewModel.loadMemberList(this)
                            if(currentConversation.isAdmin){
                                managerMemberViewModel.loadPendingMember(this)
                            }
                        }
                    }

                    // Code 2 reloads members. When role != 3 differs from the last event's value,
                    // it refreshes both pages for the new role, and setupViewPending then adds or
                    // drops the pending page.
                    2 -> {
                        conversationKey?.run {
                            managerMemberViewModel.loadMemberList(this)
                        }
                        if(oldIsAdmin != (currentConversation.role != 3)){
                            changeAdmin()
                        }
                        setupViewPending()
                        oldIsAdmin = currentConversation.role != 3
                    }

                    13 -> {
                        if (!currentConversation.isAdmin && !currentConversation.isPermissionGroupAddMember()) {
                            icAddMember.visibility = View.INVISIBLE
                        } else {
                            icAddMember.visibility = View.VISIBLE
                        }
                    }

                    // Code 9 pops two back-stack entries, then asks the activity to bring the chat
                    // screen to the top.
                    9 -> {
                        fragmentManager?.popBackStackImmediate()
                        fragmentManager?.popBackStackImmediate()
                        (activity as? MainChatActivity)?.notifyChatFragmentToTop(true)
                    }

                    // Code 6 returns to the activity's main screen.
                    6 -> {
                        (activity as? MainChatActivity)?.showMainFragment()
                    }
                    else -> {
                    }
                }
            }
        })
        // Registers the pending observers for the role known now; event 2 calls this again.
        setupViewPending()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.icAddMember -> {
                // Opens ContactFragment with 3 and this conversation's key.
                if (requireActivity() is MainChatActivity) {
                    (requireActivity() as MainChatActivity).addFragmentWithSlide(
                        ContactFragment
                            .newInstance(3, conversationKey!!),
                        true
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the key under the same name the arguments use.
        outState.putString(CONVERSATION_KEY, conversationKey)
    }

    /**
     * Builds the bottom sheet for a member row. View info is always offered. An admin also gets
     * make-admin or remove-admin in type 1 groups, chosen by the member's role being 2, and
     * kick-out for anyone but themselves. Only an admin's tap records position, tab and admin
     * flag.
     */
    fun handleClickMenuMember(number: PhoneNumber, itemPosition: Int, isTabAdminClick: Boolean) {
        val myNumber = MochaSDKManager.getInstance().myNumber
        val listItem = ArrayList<MenuItem>()
        listItem.add(MenuItem(R.string.ms_view_info, SHOW_INFORMATION_MENU, R.drawable.ms_ic_view_info))
        if (currentConversation.isAdmin) {
            currentPositionAction = itemPosition
            this.isTabAdminClick = isTabAdminClick
            isKickAdmin = number.isAdmin()
            if (currentConversation.type == 1) {
                if (number.role == 2) {
                    listItem.add(MenuItem(R.string.ms_make_admin, MAKE_ADMIN_MENU, R.drawable.ms_ic_make_admin))
                } else {
                    listItem.add(MenuItem(R.string.ms_remove_admin, REMOVE_ADMIN_MENU, R.drawable.ms_ic_remove_admin_menu))
                }
            }
            if (myNumber != number.jidNumber) {
                listItem.add(MenuItem(R.string.ms_kick_out_of_group, KICK_OUT_MENU, R.drawable.ms_ic_leave_group_menu))
            }
        }

        if (listItem.isEmpty()) return
        // Exit is always the last item.
        listItem.add(MenuItem(R.string.ms_exit, EXIT_MENU, R.drawable.ms_ic_menu_exit))

        val dialog = BottomSheetMenuDialog.newInstance()
        dialog.setListMenu(listItem)
        dialog.setItemClick {
            when (it.menuId) {
                SHOW_INFORMATION_MENU -> {
                    activity.openProfileUserScreen(number)
                }

                MAKE_ADMIN_MENU -> {
                    DialogConfirm.Builder()
                        .setTitle(getString(R.string.ms_make_admin))
                        .setMessage(getString(R.string.ms_make_admin_message, number.showName))
                        .setUseHtml(true)
                        .setButtonPositive(R.string.ms_confirm)
                        .setPositiveCallback {
                            // Make-admin shows no loading dialog; its result observer reloads the
                            // list.
                            managerMemberViewModel.makeAdmin(number)

                        }.show(fragmentManager!!)
                }
                KICK_OUT_MENU -> {
                    DialogConfirm.Builder()
                        .setTitle(getString(R.string.ms_kick_member_out_group))
                        .setMessage(getString(R.string.ms_kick_member_out_group_message, number.showName))
                        .setUseHtml(true)
                        .setButtonPositive(R.string.ms_confirm)
                        .setPositiveCallback {
                            // The loading dialog stays open until the kick result observer hides
                            // it.
                            showDialogLoading(R.string.ms_loading)
                            managerMemberViewModel.kickMember(number)
                        }.show(fragmentManager!!)
                }

                REMOVE_ADMIN_MENU -> {
                    DialogConfirm.Builder()
                        .setTitle(getString(R.string.ms_remove_admin))
                        .setMessage(getString(R.string.ms_remove_admin_message, number.showName))
                        .setUseHtml(true)
                        .setPositiveCallback {
                            // Removing oneself as admin goes through makeAsMember. This check
                            // compares phone, while the kick-out check compares jidNumber.
                            val isMySelf = (number.phone == MochaSDKManager.getInstance().myNumber)
                            if (isMySelf) {
                                managerMemberViewModel.makeAsMember(this)
                            } else {
                                managerMemberViewModel.removeAdmin(number)
                            }
                        }.show(fragmentManager!!)
                }
            }
        }
        dialog.show(fragmentManager!!, BottomSheetMenuDialog.javaClass.name)
    }

    /**
     * Pushes the new role into the adapter and hides make-admin for an admin. It then tells the
     * currently bound all and admin page holders to redraw for the new role.
     */
    private fun changeAdmin() {
        val isAdmin = currentConversation.isAdmin
        manaPageAdapter.isAdmin = (isAdmin)
        if (isAdmin) {
            manaPageAdapter.showMakeAdmin = (false)
        }
        val itemView = (viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)
        if (itemView is ManagerMemberPageAdapter.PageViewHolder) {
            itemView.changeAdmin()
        }
        val itemAdminView = (viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)
        if (itemAdminView is ManagerMemberPageAdapter.PageViewHolder) {
            itemAdminView.changeAdmin()
        }
    }


    /**
     * Drops earlier pending observers first, so repeated calls never stack them. An admin loads
     * pending requests and observes them and the approve or reject progress. A non-admin gets
     * observers that ignore every value and loses page 2 if it exists.
     */
    private fun setupViewPending() {
        managerMemberViewModel.listPendingLiveData.removeObservers(this@ManagerMemberFragment)
        managerMemberViewModel.resultSetPendingMemberActionLiveData.removeObservers(this@ManagerMemberFragment)
        if (currentConversation.isAdmin) {
            managerMemberViewModel.loadPendingMember(conversationKey!!)
            managerMemberViewModel.listPendingLiveData.observe(this@ManagerMemberFragment, Observer {
                // Page 2 is refilled in place when it exists. With fewer than two pages nothing
                // happens, and the admin observer later appends the latest pending value.
                if (manaPageAdapter.itemCount > 2) {
                    val listCurrent = manaPageAdapter.items?.get(2)
                    if (listCurrent != null) {
                        (listCurrent as ArrayList<Any?>).apply {
                            clear()
                            addAll(it)
                        }
                    }
                    manaPageAdapter.notifyItemChanged(2)
                } else if (manaPageAdapter.itemCount == 2) {
                    // Page 2 only after the all and admin pages; earlier, the admin observer adds it.
                    manaPageAdapter.addItem(it)
                }
            })
            managerMemberViewModel.resultSetPendingMemberActionLiveData.observe(this@ManagerMemberFragment, Observer { wr ->
                when (wr.resource.state) {
                    // While an approve or reject runs, a processing dialog shows. Success or error
                    // hides it, and an error also shows the throwable's message, or a generic one
                    // when there is none.
                    Resource.State.LOADING -> {
                        showDialogLoading(R.string.ms_processing)
                    }
                    Resource.State.SUCCESS -> {
                        hideDialogLoading()
                    }
                    Resource.State.ERROR -> {
                        hideDialogLoading()
                        ToastUtils.showToastError(activity, wr.resource.throwable?.message
                            ?: getString(R.string.ms_error_occur))
                    }
                    else -> {
                    }
                }
            })
        } else {
            managerMemberViewModel.listPendingLiveData.observe(this@ManagerMemberFragment, Observer { })
            managerMemberViewModel.resultSetPendingMemberActionLiveData.observe(this@ManagerMemberFragment, Observer { })

            val listPendingCurrent = manaPageAdapter.items
            if (listPendingCurrent != null && listPendingCurrent.size > 2) {
                manaPageAdapter.items?.removeAt(2)
                manaPageAdapter.notifyItemRemoved(2)
            }
        }
    }

    /**
     * Exceptions from the activity's back handling are printed, not rethrown.
     */
    fun onBackPressed() {
        try {
            activity?.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
