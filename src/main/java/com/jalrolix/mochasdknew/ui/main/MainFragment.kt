package com.jalrolix.mochasdknew.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.contact_main.ContactMainFragment
import com.jalrolix.mochasdknew.ui.conversations.BaseListConversationFragment
import com.jalrolix.mochasdknew.ui.conversations.ConversationListFragment
import com.jalrolix.mochasdknew.ui.conversations.ListGroupFragment
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.ui.search.SearchFragment
import com.jalrolix.mochasdknew.util.openListContactScreen
import com.jalrolix.mochasdknew.util.openSettingScreen

/**
 * The inbox home that MainChatActivity shows in viewContainer: a toolbar (back, search, new
 * message / call / my contacts, settings) over three pages, 0 conversations, 1 contacts and
 * recent calls, 2 groups. A long press in a conversation page starts select mode and shows the
 * select menu here (exit, mark read, pin or unpin, hide, delete); a menu tap goes to that page's
 * clickMenu.
 */
class MainFragment : BaseFragmentFullScreen() {
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var layoutMenuSelect: View? = null
    private var tvMenuPin: AppCompatTextView? = null
    private var viewSearchBadge: View? = null
    private var isShowMenu = false
    private var isPinMenu = true
    private var isShowSearchBadge = false
    private var currentPage = PAGE_CONVERSATION

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentPage = savedInstanceState?.getInt(KEY_PAGE, PAGE_CONVERSATION) ?: PAGE_CONVERSATION
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_main_title)
        view.findViewById<AppCompatImageView>(R.id.icSearch).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.icNewConversation).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.icSetting).setOnClickListener(this)
        viewSearchBadge = view.findViewById(R.id.viewSearchBadge)
        layoutMenuSelect = view.findViewById(R.id.layoutMenuSelect)
        tvMenuPin = view.findViewById(R.id.tvMenuPin)
        intArrayOf(R.id.tvMenuExit, R.id.tvMenuMarkRead, R.id.tvMenuPin, R.id.tvMenuHide, R.id.tvMenuDelete)
            .forEach { view.findViewById<View>(it).setOnClickListener(this) }

        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        viewPager = pager
        tabLayout = view.findViewById(R.id.tabLayout)
        pager.offscreenPageLimit = PAGE_COUNT - 1
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = PAGE_COUNT

            override fun createFragment(position: Int): Fragment = when (position) {
                PAGE_CONTACT -> ContactMainFragment.newInstance()
                PAGE_GROUP -> ListGroupFragment.newInstance()
                else -> ConversationListFragment.newInstance()
            }
        }
        TabLayoutMediator(tabLayout!!, pager) { tab, position ->
            tab.setText(
                when (position) {
                    PAGE_CONTACT -> R.string.ms_main_tab_contact
                    PAGE_GROUP -> R.string.ms_main_tab_group
                    else -> R.string.ms_main_tab_conversation
                }
            )
        }.attach()
        pager.setCurrentItem(currentPage, false)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Leaving a page ends its select mode, so the menu never acts on a hidden page.
                if (isShowMenu && position != currentPage) {
                    (pageAt(currentPage) as? BaseListConversationFragment<*>)?.clickMenu(BaseListConversationFragment.EXIT_MENU)
                    showMenuLongTouch(false)
                }
                currentPage = position
                // The contact and group pages load their data only once they are shown.
                when (val page = pageAt(position)) {
                    is ContactMainFragment -> page.checkLoadData()
                    is ListGroupFragment -> page.checkLoadData()
                }
            }
        })
        updateMenu()
        showStateIconSearch(isShowSearchBadge)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, currentPage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewPager = null
        tabLayout = null
        layoutMenuSelect = null
        tvMenuPin = null
        viewSearchBadge = null
    }

    /** The selected page: 0 conversations, 1 contacts, 2 groups. */
    fun currentPage(): Int = viewPager?.currentItem ?: currentPage

    /**
     * Shows or hides the select menu. isPin tells whether its pin item pins the selection (true)
     * or unpins it (false).
     */
    fun showMenuLongTouch(isShow: Boolean, isPin: Boolean = true) {
        isShowMenu = isShow
        if (isShow) isPinMenu = isPin
        updateMenu()
    }

    fun changePinMenu(isShow: Boolean) {
        isPinMenu = isShow
        updateMenu()
    }

    /**
     * The selected conversations were hidden behind the PIN: the page leaves select mode.
     */
    fun hideConversationSuccess() {
        (pageAt(currentPage()) as? BaseListConversationFragment<*>)?.clickMenu(BaseListConversationFragment.EXIT_MENU)
        showMenuLongTouch(false)
    }

    /**
     * allowSearch is true while hidden conversations hold unread messages; a dot on the search
     * icon tells the user, since hidden conversations are reached through search.
     */
    fun showStateIconSearch(allowSearch: Boolean) {
        isShowSearchBadge = allowSearch
        viewSearchBadge?.visibility = if (allowSearch) View.VISIBLE else View.GONE
    }

    private fun updateMenu() {
        layoutMenuSelect?.visibility = if (isShowMenu) View.VISIBLE else View.GONE
        tabLayout?.visibility = if (isShowMenu) View.INVISIBLE else View.VISIBLE
        viewPager?.isUserInputEnabled = !isShowMenu
        tvMenuPin?.setText(if (isPinMenu) R.string.ms_main_menu_pin else R.string.ms_main_menu_unpin)
    }

    private fun pageAt(position: Int): Fragment? {
        // FragmentStateAdapter tags its pages "f" + item id, and the item id is the position.
        return if (isAdded) childFragmentManager.findFragmentByTag("f$position") else null
    }

    private fun clickMenu(menuId: Int) {
        val page = pageAt(currentPage()) as? BaseListConversationFragment<*> ?: run {
            showMenuLongTouch(false)
            return
        }
        val handled = page.clickMenu(menuId)
        // Delete and hide keep the selection until their dialog or PIN screen is done; the page
        // (through MainChatActivity) closes the menu then.
        if (menuId == BaseListConversationFragment.DELETE_CONVERSATION_MENU ||
            menuId == BaseListConversationFragment.HIDE_CONVERSATION_MENU
        ) return
        if (handled || !page.isSelectMode) showMenuLongTouch(false)
    }

    /** The New button's menu: a new message (with its group and broadcast rows), a new call, my contacts. */
    private fun showMenuNew() {
        val menus = mutableListOf<MenuItem>()
        menus.add(MenuItem(R.string.ms_new_message, ContactFragment.NEW_MESSAGE_ACTION, R.drawable.ms_ic_message))
        menus.add(MenuItem(R.string.ms_new_call, ContactFragment.NEW_CALL_ACTION, R.drawable.ms_ic_create_call))
        menus.add(MenuItem(R.string.ms_my_contact, ContactFragment.MY_CONTACT_ACTION, R.drawable.ms_ic_func_contact))
        menus.add(MenuItem(R.string.ms_exit, 0, R.drawable.ms_ic_menu_exit))
        val bottomSheetMenuDialog = BottomSheetMenuDialog.newInstance()
        bottomSheetMenuDialog.setListMenu(menus)
        bottomSheetMenuDialog.setItemClick { item: MenuItem ->
            when (item.menuId) {
                ContactFragment.MY_CONTACT_ACTION -> activity.openListContactScreen()
                ContactFragment.NEW_MESSAGE_ACTION, ContactFragment.NEW_CALL_ACTION ->
                    (activity as? MainChatActivity)?.addFragment(ContactFragment.newInstance(item.menuId), true)
            }
        }
        bottomSheetMenuDialog.show(parentFragmentManager, BottomSheetMenuDialog::class.java.name)
    }

    override fun onBackPress(): Boolean {
        val page = pageAt(currentPage())
        if (page is BaseListConversationFragment<*> && page.onBackPress()) {
            showMenuLongTouch(false)
            return true
        }
        if (isShowMenu) {
            showMenuLongTouch(false)
            return true
        }
        return super.onBackPress()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icBackToolbar -> (activity as? MainChatActivity)?.mainICBackClick()
            R.id.icSearch -> (activity as? MainChatActivity)?.addFragmentWithSlide(SearchFragment.newInstance())
            R.id.icNewConversation -> showMenuNew()
            R.id.icSetting -> activity.openSettingScreen()
            R.id.tvMenuExit -> clickMenu(BaseListConversationFragment.EXIT_MENU)
            R.id.tvMenuMarkRead -> clickMenu(BaseListConversationFragment.MARK_AS_READ_MENU)
            R.id.tvMenuPin -> clickMenu(BaseListConversationFragment.PIN_CONVERSATION_MENU)
            R.id.tvMenuHide -> clickMenu(BaseListConversationFragment.HIDE_CONVERSATION_MENU)
            R.id.tvMenuDelete -> clickMenu(BaseListConversationFragment.DELETE_CONVERSATION_MENU)
            else -> super.onClick(v)
        }
    }

    companion object {
        const val PAGE_CONVERSATION = 0
        const val PAGE_CONTACT = 1
        const val PAGE_GROUP = 2
        private const val PAGE_COUNT = 3
        private const val KEY_PAGE = "ms_main_page"

        fun newInstance(): MainFragment {
            return MainFragment().apply { arguments = Bundle() }
        }
    }
}
