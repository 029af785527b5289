/*
 * Shows phone contacts in a list whose rows, toolbar and buttons depend on an integer action taken
 * from the arguments: plain browsing, search, a new message or call, my contacts, or picking
 * contacts to share, to build a group, to add to a group or to broadcast to. onCreate reads the
 * action, sets the selection limit, asks ContactViewModel to load numbers and observes its
 * LiveData to fill contactAdapter and contactSelectedAdapter. initView branches on the same action
 * to bind views and set up the toolbar, and typed search text passes through a main-looper Handler
 * that waits 500 ms before searching or reloading. A tvSend click hands the selection to
 * MainViewModel or ContactViewModel according to the action, and changeAction later switches a
 * shown list into broadcast selection.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.model.BoxOfficialAccountProvisional
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.ui.create_group.CreateGroupFragment
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.openOfficialAccountScreen
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Keeps one action value for its whole life, read in onCreate or replaced by changeAction, and
 * every observer and click branch tests that value when it runs.
 */
class ContactFragment : BaseFragmentFullScreen() {
    /**
     * Set in onCreate with the activity's factory and fetched again in onActivityCreated from the
     * activity's store, which already holds that instance, so both refer to one activity-scoped
     * MainViewModel.
     */
    private lateinit var mainViewModel: MainViewModel
    lateinit var contactViewModel: ContactViewModel
    private lateinit var recyclerView: RecyclerView
    lateinit var tvCountSelected: AppCompatTextView
    lateinit var tvSend: AppCompatTextView
    private lateinit var clAppBar: ConstraintLayout
    private lateinit var linearContent: LinearLayoutCompat
    lateinit var viewSelected: View
    lateinit var tvSelected: AppCompatTextView
    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var recyclerViewSelected: RecyclerView
    private lateinit var tvContactTitle: AppCompatTextView
    lateinit var edtSearch: AppCompatEditText
    /**
     * Holds one of the *_ACTION codes below; NORMAL_ACTION stays when the fragment was created
     * without arguments.
     */
    var action: Int = NORMAL_ACTION
    private var viewDesBroadcast: LinearLayout? = null

    /**
     * Built on first access with whatever action holds then, so a later changeAction does not
     * reach the adapter's action; select mode is switched on it separately.
     */
    internal val contactAdapter: ContactAdapter by lazy {
        ContactAdapter(action, ContactAdapterClickListener(this))
    }

    private lateinit var conversationKey: String
    private var viewEmptySearch: View? = null
    /**
     * Limit shown after the slash in the selected count: 10 for sending contacts and 500 for
     * creating a group or adding members, with 500 kept for every other action.
     */
    var maxItem: Int = MAX_ITEM_CREATE_GROUP

    /**
     * The remover gets both the selected adapter and this fragment, so removing a chip can update
     * the selection strip and the main list together.
     */
    internal val contactSelectedAdapter: ContactSelectedAdapter by lazy {
        ContactSelectedAdapter().apply {
            positionItemClick = ContactSelectedItemRemover(this,this@ContactFragment)
        }
    }

    /**
     * The action codes are ten distinct values, 0 through 9; MENU_CREATE_GROUP is the id carried
     * by the create-group menu row, not an action.
     */
    companion object {
        const val MENU_CREATE_GROUP = 0x1
        const val NORMAL_ACTION = 0x00
        const val SEND_CONTACT_ACTION = 0x01
        const val CREATE_GROUP_ACTION = 0x02
        const val ADD_MEMBER_ACTION = 0x03
        const val SEARCH_ACTION = 0x04
        const val CREATE_BROADCAST_ACTION = 0x05
        const val MY_CONTACT_ACTION = 0x06
        const val NEW_MESSAGE_ACTION = 0x07
        const val NEW_CALL_ACTION = 0x08
        const val LIST_CONTACT_ACTION = 0x09
        const val CONTACT_ACTION_KEY = "action_key"
        /**
         * Message code of the pending search, so each new keystroke can remove the earlier one
         * from the Handler's queue.
         */
        const val WHAT_TEXT_CHANGE = 0x1C7
        /**
         * Delay in milliseconds between the last edit and the search that edit triggers.
         */
        const val TEXT_DEBOUNCE = 500L
        const val MAX_ITEM_SEND_CONTACT = 10
        const val MAX_ITEM_CREATE_GROUP = 500

        /**
         * Stores the action under CONTACT_ACTION_KEY, which onCreate reads back with NORMAL_ACTION
         * as its default.
         */
        fun newInstance(action: Int = NORMAL_ACTION): ContactFragment {
            val bundle = Bundle().apply { putInt(CONTACT_ACTION_KEY, action) }
            val contactFragment = ContactFragment()
            contactFragment.arguments = bundle
            return contactFragment
        }

        /**
         * Also stores the conversation key, which onCreate reads only when the action is
         * ADD_MEMBER_ACTION.
         */
        fun newInstance(action: Int, conversationKey: String): ContactFragment {
            val bundle = Bundle().apply {
                putInt(CONTACT_ACTION_KEY, action)
                putString("conversation_key", conversationKey)
            }
            val contactFragment = ContactFragment()
            contactFragment.arguments = bundle
            return contactFragment
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_contact
    }

    /**
     * Runs the delayed search message on the main thread: trimmed text of two or more characters
     * starts a search, and anything shorter hides the empty view and reloads the full list. For
     * example "a " trims to one character and reloads, while "an" searches; the search gets the
     * untrimmed text.
     */
    private val handleTextChange: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A message with no text object becomes an empty string and so takes the reload
                // branch.
                val text = msg.obj?.toString().orEmpty()
                if (text.trim().length >= 2) {
                    contactViewModel.search(text)
                    Timber.d("startSearchName : $text")
                } else {
                    hideViewEmpty()
                    contactViewModel.loadPhoneNumber()
                }
            }
        }
    }

    /**
     * Observers here use the fragment as owner, not its view lifecycle, so they stay registered
     * from creation to destruction even if the view is rebuilt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment but built with the host's factory; the cast fails if the host is
        // not a MainChatActivity.
        contactViewModel = ViewModelProvider(
            this, (requireActivity() as MainChatActivity).viewModelFactory
        ).get(ContactViewModel::class.java)

        if (activity is MainChatActivity) {
            val activity = activity as MainChatActivity
            mainViewModel = ViewModelProvider(activity, activity.viewModelFactory).get(MainViewModel::class.java)
        }

        // A null conversation brings up the ms_not_chat_yourself toast; otherwise this screen is
        // popped and a ChatFragment for that conversation is shown.
        contactViewModel.startConversationLiveData.observe(this, Observer { conversation ->
            if (conversation == null) {
                activity?.let { activity ->
                    ToastUtils.showToast(activity, activity.getString(R.string.ms_not_chat_yourself))
                }
            } else {
                activity?.let { activity ->
                    useAnimation = false
                    fragmentManager?.popBackStack()
                    (activity as MainChatActivity).showChatFragment(
                        ChatFragment.newInstance(conversation), true, true
                    )
                }
            }
        })

        // Only a result code of 200 closes the screen; any other code leaves it open with the
        // selection as it was.
        contactViewModel.addMemberResultLiveData.observe(this, Observer {
            if (200 == it.code) {
                activity?.onBackPressed()
            }
        })
        // setAction runs before any load call in this block, and the branch picks both the
        // selection limit and which load to run.
        this.arguments?.let {
            action = it.getInt(CONTACT_ACTION_KEY, NORMAL_ACTION)
            contactViewModel.setAction(action)
            when (action) {
                CREATE_GROUP_ACTION -> {
                    maxItem = MAX_ITEM_CREATE_GROUP
                    contactViewModel.loadPhoneNumber()
                }
                SEND_CONTACT_ACTION -> {
                    maxItem = MAX_ITEM_SEND_CONTACT
                    contactViewModel.loadPhoneNumber()
                }
                ADD_MEMBER_ACTION -> {
                    // An absent key gives an empty string, and that value is what later goes to
                    // addMemberToGroup.
                    conversationKey = it.getString("conversation_key", "")
                    maxItem = MAX_ITEM_CREATE_GROUP
                    contactViewModel.loadPhoneAddGroup(conversationKey)
                }
                SEARCH_ACTION -> {
                    contactViewModel.loadPhoneNumber()
                }
                else -> {
                    contactViewModel.loadPhoneNumber()
                }
            }
        } ?: run {
            contactViewModel.loadPhoneNumber()
        }

        // NEW_MESSAGE_ACTION puts a 0 header first (after the create-group row when the host's
        // switches allow it) and NEW_CALL_ACTION puts a 1 header first. The
        // header stays even when there is no data. For example, a new call with 3 numbers submits
        // [1, n1, n2, n3], while with no numbers it submits [1] and shows the empty view.
        contactViewModel.contactLiveData.observe(this, Observer<ArrayList<PhoneNumber>> { data ->
            hideLoading()
            // Rows mix header markers, menu and box objects with PhoneNumber entries, so the
            // adapter must tell them apart by type.
            val temps = mutableListOf<Any>()
            // The official-account box is put first only if its data has already arrived; if it
            // arrives later, the dataOfficialAccountLiveData observer inserts it.
            if (action == MY_CONTACT_ACTION) {
                val officialAccounts = contactViewModel.dataOfficialAccountLiveData.value
                if (!officialAccounts.isNullOrEmpty()) {
                    temps.add(BoxOfficialAccountProvisional().apply { items = officialAccounts })
                }
            }
            if (action == NEW_MESSAGE_ACTION) {
                if (isEnableCreateGroup()) {
                    temps.add(MenuData(MENU_CREATE_GROUP, R.drawable.ms_ic_create_group_menu, R.string.ms_create_group))
                }
                temps.add(0)
            }
            if (action == NEW_CALL_ACTION) {
                temps.add(1)
            }

            // An empty result still submits any header rows, so the headers stay above the empty
            // view.
            if (data.isNullOrEmpty()) {
                showViewEmpty()
            } else {
                temps.addAll(data)
                hideViewEmpty()
            }
            // Each emission replaces the whole list, so a box added in place by the other observer
            // is rebuilt here on the next load.
            contactAdapter.submitList(temps)
        })

        // Only ADD_MEMBER_ACTION reacts here; after three picks the count reads "3/500" and the
        // strip is shown.
        contactViewModel.contactSelectLiveData.observe(this, Observer<ArrayList<PhoneNumber>> { data ->
            if (ADD_MEMBER_ACTION == action) {
                contactSelectedAdapter.submitList(data)
                // The selected label is hidden while nothing is picked and shown as soon as one
                // contact is.
                if (contactSelectedAdapter.itemCount == 0) {
                    tvSelected.visibility = View.GONE
                } else {
                    tvSelected.visibility = View.VISIBLE
                }
                tvCountSelected.visibility = View.VISIBLE
                tvCountSelected.text = contactSelectedAdapter.itemCount.toString() + "/" + maxItem
                viewSelected.visibility = View.VISIBLE
            }
        })

        // Only the broadcast action uses this event: the result is cast to Conversation and its
        // chat replaces this screen.
        contactViewModel.eventConfirmAction.observe(this, Observer { result ->
            if (CREATE_BROADCAST_ACTION == action) {
                activity?.let { activity ->
                    useAnimation = false
                    fragmentManager?.popBackStack()
                    (activity as MainChatActivity).showChatFragment(
                        ChatFragment.newInstance((result as Conversation).conversationKey), true, true
                    )
                }
            }
        })

        // for box official account provisional
        contactViewModel.dataOfficialAccountLiveData.observe(this, Observer { officialAccounts ->
            if (MY_CONTACT_ACTION == action) {
                // Four cases follow: box present and data empty removes row 0; box absent and data
                // empty does nothing; box absent with data inserts row 0; box present with data
                // replaces row 0 and reports a change. Whenever data exists the list scrolls to
                // the top.
                val isToggledBoxOfficial: Boolean = contactAdapter.getItemPosition(0) is BoxOfficialAccountProvisional
                if (isToggledBoxOfficial) {
                    contactAdapter.remove(0)
                }
                if (officialAccounts.isNullOrEmpty()) {
                    if (isToggledBoxOfficial) contactAdapter.notifyItemRemoved(0)
                } else {
                    val boxOfficial = BoxOfficialAccountProvisional().apply {
                        items = officialAccounts
                    }
                    contactAdapter.items?.add(0, boxOfficial)
                    if (!isToggledBoxOfficial) contactAdapter.notifyItemInserted(0)
                    else contactAdapter.notifyItemChanged(0)
                    recyclerView.smoothScrollToPosition(0)
                }
            }
        })

        // The box listener and the official-account load happen only for MY_CONTACT_ACTION, the
        // only action whose list holds the box.
        if (MY_CONTACT_ACTION == action) {
            contactAdapter.boxOfficialAccountListener = object : BoxOfficialAccountAdapterListener {
                override fun clickViewAll() {
                    activity.openOfficialAccountScreen()
                }

                override fun click(position: Int, officialAccount: OfficialAccount) {
                    contactViewModel.openOfficialAccount(activity, officialAccount)
                }

            }
            contactViewModel.loadOfficialAccount()
        }
        // After asking for permission the flag is posted back to false, so a later delivery of the
        // stored value does not ask again.
        contactViewModel.needRequestPermission.observe(this, Observer { needRequest ->
            if (needRequest) {
                val activity = activity
                if (activity is MainChatActivity) activity.checkAndRequestContactPermission()
                contactViewModel.needRequestPermission.postValue(false)
            }
        })
    }

    /**
     * The host's switches: enable_user_create_group "1" in ms_config_on_off_function, or the
     * user's number on the whitelist, offers the create-group row.
     */
    private fun isEnableCreateGroup(): Boolean {
        // Either switch is enough; the whitelist is checked against the signed-in account's own
        // number.
        val setting = SettingHandler.getInstance(requireContext())
        return "1" == setting.getConfigEnableCreateGroup() ||
            setting.getWhitelistUsersCreateGroup().contains(ReengAccountHandler.getInstance(requireContext()).myNumber)
    }

    /**
     * The store already holds the instance made in onCreate, so this lookup needs no factory.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
    }

    /**
     * Binds the views of ms_fragment_contact and then sets up the toolbar, select mode and search
     * field per action.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        tvCountSelected = view.findViewById(R.id.tvCountSelected)
        edtSearch = view.findViewById(R.id.edtSearch)
        tvContactTitle = view.findViewById(R.id.tvContactTitle)
        viewSelected = view.findViewById(R.id.viewSelected)
        tvSelected = view.findViewById(R.id.tvSelected)
        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
        tvSend = view.findViewById(R.id.tvSend)
        setAppBar(view.findViewById(R.id.appBar))
        clAppBar = view.findViewById(R.id.cLAppBar)
        linearContent = view.findViewById(R.id.linearContent)

        // These four actions pick several contacts, so they turn on select mode in the list and
        // attach the horizontal strip of picked contacts; tvSend starts hidden.
        if (SEND_CONTACT_ACTION == action || CREATE_GROUP_ACTION == action
            || ADD_MEMBER_ACTION == action || CREATE_BROADCAST_ACTION == action) {
            recyclerViewSelected = view.findViewById<RecyclerView>(R.id.recyclerViewSelected)
            contactAdapter.isSelectMode = true
            tvContactTitle.visibility = View.VISIBLE
            recyclerViewSelected.layoutManager = CustomLinearLayoutManager(recyclerViewSelected.context, RecyclerView.HORIZONTAL, false)
            recyclerViewSelected.adapter = contactSelectedAdapter

            tvSend.visibility = View.GONE
            tvSelected.visibility = View.GONE
            tvSend.setOnClickListener(this)
            tvTitleToolbar.setText(R.string.ms_select_contact)
            if (CREATE_GROUP_ACTION == action) {
                tvSend.setText(R.string.ms_continue_)
                tvTitleToolbar.setText(R.string.ms_select_contact)
            } else if (ADD_MEMBER_ACTION == action) {
                tvTitleToolbar.setText(R.string.ms_add_member)
                tvSend.setText(R.string.ms_done)
            }
        } else if (SEARCH_ACTION == action) {
            tvTitleToolbar.visibility = View.GONE
            val params = edtSearch.layoutParams as ConstraintLayout.LayoutParams
            params.topToTop = R.id.icBackToolbar
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.leftToLeft = ConstraintLayout.LayoutParams.UNSET
            params.bottomToBottom = R.id.icBackToolbar
            params.leftToRight = R.id.icBackToolbar
            params.topMargin = 0
            params.leftMargin = Utils.dpToPx(5f, requireContext())
            edtSearch.layoutParams = params
            edtSearch.requestLayout()
            // Posted so focus and the keyboard come after the layout change just requested.
            edtSearch.post {
                edtSearch.requestFocus()
                // show keyboard
                Utils.showKeyboard(activity, edtSearch)
            }
        } else if (NEW_MESSAGE_ACTION == action) {
            tvTitleToolbar.setText(R.string.ms_new_message)
        } else if (MY_CONTACT_ACTION == action) {
            tvTitleToolbar.setText(R.string.ms_my_contact)
            edtSearch.visibility = View.GONE
        } else if (NEW_CALL_ACTION == action) {
            tvTitleToolbar.setText(R.string.ms_new_call)
        } else if (LIST_CONTACT_ACTION == action) {
            tvTitleToolbar.setText(R.string.ms_your_contact)
            edtSearch.visibility = View.GONE
            edtSearch.isEnabled = false
        } else if (NEW_MESSAGE_ACTION == action) {
            tvTitleToolbar.setText(R.string.ms_new_message)
        }

        // A click on the list itself reaches onClick, which hides the keyboard.
        recyclerView.setOnClickListener(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = CustomLinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = contactAdapter

        // Returns false so scrolling and item clicks still work; the keyboard is hidden at most
        // once each time the search field was touched.
        recyclerView.setOnTouchListener { _, _ ->
            if (isShowKeyboard) {
                Utils.hideKeyboard(activity, edtSearch)
                isShowKeyboard = false
            }
            false
        }

        // Only marks that the keyboard may be up; returning false lets the field still take focus
        // and place the cursor.
        edtSearch.setOnTouchListener { _, _ ->
            isShowKeyboard = true
            return@setOnTouchListener false
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Cancels any running search, drops the queued message and queues a new one, so typing
            // "abc" quickly sends a single message with "abc" 500 ms after the last key.
            override fun afterTextChanged(s: Editable?) {
                contactViewModel.cancelSearch()
                handleTextChange.removeMessages(WHAT_TEXT_CHANGE)
                handleTextChange.sendMessageDelayed(handleTextChange.obtainMessage(WHAT_TEXT_CHANGE, s?.toString()), TEXT_DEBOUNCE)
            }

        })
    }

    /**
     * Stores the new action and, only for CREATE_BROADCAST_ACTION, rebuilds the open screen for
     * broadcast picking: cancel button, optional help banner, selection strip and select mode on
     * rows already shown. Any other value only updates the action.
     */
    internal fun changeAction(action: Int) {
        this.action = action
        contactViewModel.setAction(this.action)
        if (CREATE_BROADCAST_ACTION == this.action) {
            tvSend.setText(R.string.ms_continue_under)
            tvSend.setTextColor(ContextCompat.getColor(requireContext(), R.color.ms_colorWhite))
            tvTitleToolbar.setText(R.string.ms_send_multiple_user_individually)
            icBackToolbar?.visibility = View.INVISIBLE

            // Given the tvCancel id so onClick routes its tap to a back press; it sits at the left
            // of the toolbar row where the now-invisible back icon was.
            val btnCancel = AppCompatTextView(ContextThemeWrapper(requireContext(), R.style.MSTextView), null, 0).apply {
                id = R.id.tvCancel
                setOnClickListener(this@ContactFragment)
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topToTop = R.id.icBackToolbar
                    leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    leftMargin = Utils.dpToPx(10f, context)
                    topMargin = Utils.dpToPx(5f, context)
                }
                setText(R.string.ms_cancel_underline)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                setTextColor(ContextCompat.getColor(context, R.color.ms_colorWhite))

                val padding = Utils.dpToPx(5f, context)
                setPadding(padding, padding, padding, padding)

                setOnClickListener(this@ContactFragment)
            }
            clAppBar.addView(btnCancel)

            // The banner shows while show_des_broadcast is unset or true; without an activity
            // there are no preferences and the banner is not shown.
            val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: null
            val showDesBroadcast = sharedPref?.getBoolean("show_des_broadcast", true) ?: false
            if (showDesBroadcast) {
                viewDesBroadcast = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayoutCompat.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setBackgroundResource(R.drawable.ms_bg_des_broadcast)
                    val paddingX = Utils.dpToPx(20f, context)
                    val paddingTop = Utils.dpToPx(10f, context)
                    val paddingBottom = Utils.dpToPx(5f, context)
                    setPadding(paddingX, paddingTop, paddingX, paddingBottom)

                    addView(AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content), null, 0).apply {
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                        }
                        setText(R.string.ms_send_multiple_user_individually_des)
                        setTextColor(Color.parseColor("#5B5E71"))
                    })

                    addView(AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content), null, 0).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                        val pading = Utils.dpToPx(5f, context)
                        setPadding(pading, pading, pading, pading)
                        isClickable = true
                        addRipple()
                        gravity = Gravity.CENTER_HORIZONTAL
                        setTextColor(Color.parseColor("#D0021B"))
                        setText(R.string.ms_hide_des)
                        // Removes the banner, drops the reference and stores false, so later
                        // broadcast screens skip it.
                        setOnClickListener {
                            linearContent.removeView(viewDesBroadcast)
                            viewDesBroadcast = null
                            activity?.getPreferences(Context.MODE_PRIVATE)?.edit()?.putBoolean("show_des_broadcast", false)?.apply()
                        }
                    })
                }
                // Index 0 puts the banner above the rest of the content.
                linearContent.addView(viewDesBroadcast, 0)
            }

            // Looked up inside linearContent because initView binds this strip only for the four
            // picking actions, which did not include broadcast at that time.
            recyclerViewSelected = linearContent.findViewById(R.id.recyclerViewSelected)
            contactAdapter.isSelectMode = true
            tvContactTitle.visibility = View.VISIBLE
            recyclerViewSelected.layoutManager = CustomLinearLayoutManager(recyclerViewSelected.context, RecyclerView.HORIZONTAL, false)
            recyclerViewSelected.adapter = contactSelectedAdapter

            tvSelected.visibility = View.GONE
            tvSend.setOnClickListener(this)

            // Refreshes the visible rows plus five on each side, clamped to the list: rows 3–12
            // visible of 40 give 0–17, and rows 30–38 give 25–39. With no items the range is 0..-1
            // and the loop does nothing.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val first = if ((layoutManager.findFirstVisibleItemPosition() - 5) >= 0) (layoutManager.findFirstVisibleItemPosition() - 5) else 0
            val last = if ((layoutManager.findLastVisibleItemPosition() + 5) > (contactAdapter.itemCount - 1)) (contactAdapter.itemCount - 1) else (layoutManager.findLastVisibleItemPosition() + 5)
            for (i in first..last) {
                // A bound holder switches its mode in place; a position with no bound holder is
                // notified so its next bind uses select mode.
                val viewHolder = findContactViewHolder(i)
                if (viewHolder == null) {
                    contactAdapter.notifyItemChanged(i)
                } else {
                    viewHolder.changeSelectMode(true)
                }
            }
        }
    }

    /**
     * tvSend does nothing when the selection is null or empty; otherwise the action decides where
     * the picked contacts go.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tvSend -> {
                val listContactSelect = contactSelectedAdapter.items
                listContactSelect?.let {
                    if (it.size > 0) {
                        if (SEND_CONTACT_ACTION == action) {
                            Timber.d("share contact")
                            // Hands the picks to MainViewModel and closes the screen at once.
                            mainViewModel.shareContact(listContactSelect)
                            activity?.onBackPressed()
                        } else if (CREATE_GROUP_ACTION == action) {
                            activity?.let {
                                // The selection is stored in the activity-scoped MainViewModel
                                // before CreateGroupFragment is added.
                                mainViewModel.setListContactSelect(contactSelectedAdapter.items)
                                (it as MainChatActivity).addFragmentWithSlide(CreateGroupFragment.newInstance())
                            }
                        } else if (ADD_MEMBER_ACTION == action) {
                            // The screen closes only once addMemberResultLiveData reports code
                            // 200.
                            contactViewModel.addMemberToGroup(listContactSelect, conversationKey)
                        } else if (CREATE_BROADCAST_ACTION == action) {
                            // The new conversation arrives through eventConfirmAction, whose
                            // observer opens its chat.
                            contactViewModel.createBroadcastConversation(listContactSelect)
                        }
                    }
                }
            }
            R.id.recyclerView -> {
                Utils.hideKeyboard(activity, edtSearch)
            }
            R.id.tvCancel -> {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Returns null when the position has no bound holder or its holder is not a ContactViewHolder,
     * such as header or box rows.
     */
    internal fun findContactViewHolder(i: Int): ContactViewHolder? {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(i)
        return if (viewHolder != null && viewHolder is ContactViewHolder) viewHolder else null
    }

    /**
     * Hides the soft keyboard while the activity is still reachable, before the base detach runs.
     */
    override fun onDetach() {
        Utils.hideSoftKeyboard(activity)
        super.onDetach()
    }

    /**
     * Makes the ProgressBar once, centred in the root CoordinatorLayout and lifted by a 50 dp
     * bottom margin, then only shows it again on later calls; the cast fails if the root is not a
     * CoordinatorLayout.
     */
    override fun showLoading(parentLayout: ViewGroup?) {
        if (loadingProgress == null) {
            loadingProgress = ProgressBar(requireActivity())
            val loadingSize = AndroidUtils.convertDpToPx(R.dimen.ms_loading_view_size, requireContext())
            val layoutParams = CoordinatorLayout.LayoutParams(loadingSize, loadingSize).apply {
                gravity = Gravity.CENTER
                setMargins(0, 0, 0, Utils.dpToPx(50f, requireContext()))
            }
            loadingProgress?.layoutParams = layoutParams
            loadingProgress?.isIndeterminate = true
            (view as CoordinatorLayout).addView(loadingProgress)
        } else {
            loadingProgress?.visibility = View.VISIBLE
        }
    }

    /**
     * Built once and added to the root CoordinatorLayout, then only made visible on later calls;
     * ScrollingViewBehavior places it below the app bar.
     */
    internal fun showViewEmpty() {
        if (viewEmptySearch == null) {
            viewEmptySearch = LinearLayout(context).apply {
                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    behavior = AppBarLayout.ScrollingViewBehavior()
                }
                orientation = LinearLayout.VERTICAL

                addView(AppCompatImageView(context).apply {
                    val sizeImage =
                        AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_item_list, context)
                    layoutParams = LinearLayout.LayoutParams(
                        sizeImage, sizeImage
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    setImageResource(R.drawable.ms_ic_empty_search)
                })

                addView(AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content)).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setMargins(0, Utils.dpToPx(25.0f, context), 0, 0)
                    }
                    setText(R.string.ms_not_find)
                })

                addView(AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content_Description_Small)).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setMargins(0, Utils.dpToPx(5.0f, context), 0, 0)
                    }

                    setText(R.string.ms_not_found_search)
                })
            }
            (view as CoordinatorLayout).addView(viewEmptySearch)
        } else {
            viewEmptySearch!!.visibility = View.VISIBLE
        }
    }

    /**
     * Nothing happens if the empty view was never built.
     */
    private fun hideViewEmpty() {
        viewEmptySearch?.visibility = View.GONE
    }

    /**
     * Clears the checked flag on the picked items off the main thread through the SDK's scope; the
     * lazy adapters themselves stay with the fragment instance.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            contactSelectedAdapter.items?.forEach {
                it.isChecked = false
            }
        }
    }

    /**
     * Returns a conflated channel, which keeps only the newest value, after running debounceLoop
     * from this channel into it inside runBlocking, so the caller's thread waits until
     * debounceLoop returns.
     */
    @Throws(InterruptedException::class)
    fun <T: Any> ReceiveChannel<T>.debounce(wait: Long,  unit: TimeUnit = TimeUnit.MILLISECONDS): ReceiveChannel<T> = Channel<T>(Channel.CONFLATED).also { output ->
        runBlocking {
            debounceLoop(this@debounce, output, wait)
        }
    }

    /**
     * Each text change is handed to ContactTextWatcher with an unbounded channel, so no change is
     * dropped while nothing reads it.
     */
    fun AppCompatEditText.onTextChange(): ReceiveChannel<String> = Channel<String>(Channel.UNLIMITED).also { channel ->
        addTextChangedListener(ContactTextWatcher(channel))
    }
}
