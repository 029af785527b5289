/*
 * Builds a full-screen contact search screen entirely in code and routes the user's query, results
 * and saved history through SearchViewModel. Each edit cancels the running search and, after a 300
 * ms quiet period, posts a message to a main-looper handler; clearing the field shows history
 * instead. Observers registered in onCreate react to results, history changes and a phone-number
 * lookup, swapping between a lazily created RecyclerView and an empty-state panel. A click on a
 * result stores the item, its position and an action code in fields that the lookup observer reads
 * later. The click then opens a chat, starts a voice or video call, or deletes the item from
 * history.
 */
package com.jalrolix.mochasdknew.ui.search

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.TitleFuncAdapter
import com.jalrolix.mochasdknew.search.SearchResultContent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.addRippleBorderLess
import com.jalrolix.mochasdknew.util.checkActionPhoneNumber

class SearchFragment : BaseFragmentFullScreen() {
    /**
     * Empty-state panel. Its visibility is toggled against recyclerView wherever there is nothing
     * to list.
     */
    lateinit var viewEmpty: LinearLayout
    lateinit var searchViewModel: SearchViewModel
    /**
     * Stays null until checkInitRecyclerView runs, so the safe-call submits made before then are
     * dropped.
     */
    private var searchAdapter: SearchContentAdapter? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var icClearSearch: AppCompatImageView
    internal lateinit var editSearch: AppCompatEditText
    private lateinit var frameRoot: FrameLayout
    private lateinit var titleDes: AppCompatTextView
    /**
     * Action code of the last click that needed a user lookup: 0 chat, 1 voice call, 2 video call,
     * 3 delete from history. The phoneNumberAction observer reads it when the lookup completes.
     */
    private var currentActionRequest = 0
    /**
     * Adapter position of that same click, used to notify the removal when action 3 succeeds after
     * the lookup.
     */
    private var currentPosition = -1
    /**
     * Fetched on the first click from the activity's ViewModelProvider, so openConversation
     * reaches the activity-scoped instance. If the host is not a MainChatActivity it stays null
     * and every openConversation call is skipped.
     */
    private var mainViewModel: MainViewModel? = null
    /**
     * Last clicked result. The lookup observer acts only when it is non-null and passes it to the
     * history calls.
     */
    private var clickResultContent: SearchResultContent? = null

    /**
     * Created lazily on first use and bound to the main looper, so the delayed WHAT_TEXT_CHANGE
     * message is delivered on the UI thread.
     */
    private val handleTextChange by lazy {
        TextChangeHandler(this, Looper.getMainLooper())
    }

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }

        /**
         * Message id used both to send and to remove the pending debounced message.
         */
        const val WHAT_TEXT_CHANGE = 455
        /**
         * Delay in ms. Typing "abc" with under 300 ms between keys leaves one message, sent 300 ms
         * after the "c".
         */
        const val TEXT_DEBOUNCE: Long = 300
    }

    /**
     * Handles only the clear icon and the root background. Every other id, such as the back
     * icon's, goes only to super.onClick.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            icClearSearch.id -> {
                editSearch.addTextChangedListener()
                // Emptying the text fires afterTextChanged, which calls showSearchHistory. If
                // history is non-empty, that posts a runnable which later re-shows the list and
                // hides the panel that the next lines make visible.
                editSearch.setText("")
                viewEmpty.visibility = View.VISIBLE
                setTextResult()
                recyclerView?.visibility = View.INVISIBLE
            }
            frameRoot.id -> {
                // A tap on the background dismisses the keyboard only when it was marked as shown.
                if (isShowKeyboard) {
                    Utils.hideKeyboard(activity, editSearch)
                    isShowKeyboard = false
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // show keyboard
        editSearch.postDelayed({
            isShowKeyboard = true
            editSearch.requestFocus()
            Utils.showKeyboard(activity, editSearch)
        }, 1)
        // Any touch marks the keyboard as shown. Returning false lets the EditText still handle
        // the touch itself.
        editSearch.setOnTouchListener { _, _ ->
            isShowKeyboard = true
            false
        }
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Removing first keeps at most one pending message, so only the latest edit
                // triggers the debounced step.
                handleTextChange.removeMessages(WHAT_TEXT_CHANGE)
                // Only a truly empty field counts here. A field holding only spaces takes the else
                // branch and schedules a search.
                if (editable?.isEmpty() == true) {
                    searchViewModel.cancelSearch()
                    showSearchHistory()
                    icClearSearch.visibility = View.GONE
                } else {
                    icClearSearch.visibility = View.VISIBLE
                    // Cancels any search still running before the new delayed message is queued.
                    searchViewModel.cancelSearch()
                    handleTextChange.sendEmptyMessageDelayed(
                        WHAT_TEXT_CHANGE,
                        TEXT_DEBOUNCE
                    )
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this fragment but built with the activity's factory. The cast
        // throws if the host is not MainChatActivity.
        searchViewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory).get(
            SearchViewModel::class.java
        )
        // With the fragment as owner, values arrive only while the fragment is started, which is
        // after onCreateView has built the views used here.
        searchViewModel.searchResultLiveData.observe(this) {
            if (it.isNullOrEmpty()) {
                viewEmpty.visibility = View.VISIBLE
                setTextResult()
                // Submitting the null or empty list still clears an existing adapter. The
                // RecyclerView itself is not hidden in this branch.
                searchAdapter?.submitList(it)
            } else {
                viewEmpty.visibility = View.GONE
                checkInitRecyclerView()
                recyclerView?.visibility = View.VISIBLE
                searchAdapter?.submitList(it)
                // The scroll is posted so it runs after the current pass, once the list submitted
                // above has been handed to the adapter.
                recyclerView?.post {
                    recyclerView?.scrollToPosition(0)
                }
            }
        }

        searchViewModel.searchHistoryLiveData.observe(this) {
            // History is refreshed only while the trimmed query is blank, so history updates never
            // replace visible search results.
            if (editSearch.text?.trim()?.isEmpty() == true) {
                showSearchHistory()
            }
        }

        // Receives the outcome of getUserInfo, which is requested for non-Reeng phone numbers.
        // Each successful branch returns early. A null value, no stored click, an action code
        // outside 0–3 or a false permission flag falls through to the dialog below.
        searchViewModel.phoneNumberAction.observe(this) {
            if (it.state == Resource.State.SUCCESS) {
                if (it.value != null && clickResultContent != null) {
                    val phoneNumber = it.value as PhoneNumber
                    // A missing jidNumber becomes an empty string instead of stopping the action.
                    val jidNumber = phoneNumber.jidNumber ?: ""
                    when (currentActionRequest) {
                        0 -> {
                            // chat
                            if (phoneNumber.isCanOpenChat) {
                                mainViewModel?.openConversation(jidNumber)
                                // Only opening a chat records the item in history; the call
                                // branches do not.
                                searchViewModel.addSearchHistory(clickResultContent!!)
                                return@observe
                            }
                        }
                        1 -> {
                            // start call
                            if (phoneNumber.isCanOpenCall) {
                                CallActivity.startCallActivity(
                                    requireContext(),
                                    jidNumber,
                                    false
                                )
                                return@observe
                            }
                        }
                        2 -> {
                            if (phoneNumber.isCanOpenCall) {
                                // video call
                                CallActivity.startCallActivity(
                                    requireContext(),
                                    jidNumber,
                                    true
                                )
                                return@observe
                            }
                        }
                        3 -> {
                            // delete item, remove history
                            if (phoneNumber.isReeng) {
                                searchViewModel.clearSearchHistory(clickResultContent!!)
                                // History is read right after clearing to decide between showing
                                // the empty panel and removing a single row.
                                val searchHistoryNew = searchViewModel.searchHistoryLiveData.value

                                if (searchHistoryNew != null && searchHistoryNew.isEmpty()) {
                                    viewEmpty.visibility = View.VISIBLE
                                    setTextResult()
                                    searchAdapter?.notifyItemRangeRemoved(0, 2)
                                } else {
                                    searchAdapter?.notifyItemRemoved(currentPosition)
                                }
                                return@observe

                            }
                        }
                    }
                }
                // Tells the user the contact cannot be reached through this app, naming the app
                // from MochaSDKManager.
                val dialogConfirm = DialogConfirm.Builder()
                    .setMessage(getString(
                        R.string.ms_not_chat_to_not_user,
                        MochaSDKManager.getInstance().applicationName
                        )).setTitle(R.string.ms_notify_title)
                    .setType(1)
                    .setButtonPositive(R.string.ms_ok)
                dialogConfirm.show(fragmentManager ?: childFragmentManager)
            } else {
                // Any state other than SUCCESS shows a generic error toast.
                ToastUtils.showToast(requireContext(), R.string.ms_error_occur);
            }
        }
        // Loads history once on creation so it is available when the field starts empty.
        searchViewModel.loadHistory()
    }

    /**
     * Builds the whole tree in code. Children are added in this order: app bar image, rounded
     * strip, search field, clear icon, back icon, empty panel. Later children are drawn above
     * earlier ones.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frameRoot = FrameLayout(requireActivity())
        frameRoot.apply {
            // A generated id lets onClick match the root by frameRoot.id.
            id = ViewCompat.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundResource(R.drawable.ms_bg_root_fragment)
            setOnClickListener(this@SearchFragment)
            // Clickable so that taps on empty background reach onClick and are consumed here.
            isClickable = true
        }

        // add app bar
        // app bar header
        DimensionValue.apply {
            val appBar = AppCompatImageView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    topAppbarHeight
                )
                id = ViewCompat.generateViewId()
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.ms_bg_app_bar)
            }
            frameRoot.addView(appBar)

            //view bottom line
            val viewBottomAppBar = View(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    bottomRoundedAppbarHeight
                ).also {
                    // Places the rounded strip directly below the app bar image.
                    it.topMargin = topAppbarHeight
                }
                setBackgroundResource(R.drawable.ms_bg_tablayout_home)
            }
            frameRoot.addView(viewBottomAppBar)
        }


        //edit text
        editSearch = AppCompatEditText(ContextThemeWrapper(context, R.style.MSEditTextApp_EditTextInput), null, 0).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.leftMargin = DimensionValue.paddingHorizontalPage
                it.rightMargin = DimensionValue.paddingHorizontalPage
            }

            // 45 dp of start and end padding keeps the typed text clear of the back and clear
            // icons that sit on top of the field's ends.
            val paddingStartEndEditext = Utils.dpToPx(45f, context)
            val paddingTopBottomEditext = Utils.dpToPx(12f, context)
            setPadding(
                paddingStartEndEditext,
                paddingTopBottomEditext,
                paddingStartEndEditext,
                paddingTopBottomEditext
            )
            setSingleLine()
            setBackgroundResource(R.drawable.ms_bg_search_edt)
            hint = getString(R.string.ms_search_contact)
            frameRoot.addView(this)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            imeOptions = EditorInfo.IME_ACTION_DONE
        }

        // icon clear
        icClearSearch = AppCompatImageView(ContextThemeWrapper(context, R.style.MSIconAppBarStyle)).apply {
            isClickable = true
            addRipple(this)
            id = ViewCompat.generateViewId()
            val iconSize = Utils.dpToPx(38f, context)
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).also {
                it.gravity = Gravity.RIGHT
                it.rightMargin = Utils.dpToPx(17f, context)
                it.topMargin = Utils.dpToPx(4f, context)
            }
            setImageResource(R.drawable.ms_ic_close_circle)
            setOnClickListener(this@SearchFragment)
            setColorFilter(
                ContextCompat.getColor(context, R.color.ms_colorBlack),
                PorterDuff.Mode.SRC_IN
            )
            addRippleBorderLess(this)
            visibility = View.GONE
            frameRoot.addView(this)
        }


        // icon back
        icBackToolbar = AppCompatImageView(ContextThemeWrapper(context, R.style.MSIconAppBarStyle)).apply {
            // Uses a fixed resource id, unlike the generated ids of the clear icon and root.
            id = R.id.icBackToolbar
            val padding = Utils.dpToPx(38f, context)
            layoutParams = FrameLayout.LayoutParams(padding, padding).also {
                it.leftMargin = Utils.dpToPx(17f, context)
            }
            addRipple(this)
            setImageResource(R.drawable.ms_ic_back)
            setColorFilter(
                ContextCompat.getColor(context, R.color.ms_colorBlack),
                PorterDuff.Mode.SRC_IN
            )
            addRippleBorderLess(this)
            setOnClickListener(this@SearchFragment)
            frameRoot.addView(this)
        }



        // empty screen
        viewEmpty = LinearLayout(context).apply emptyLayout@{
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also {
                it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            }

            ViewCompat.setElevation(this, 1f)
            orientation = LinearLayout.VERTICAL
            //icon
            AppCompatImageView(this.context).apply {
                val iconSize =
                    AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_item_list, context).toInt()
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).also {
                    it.gravity = Gravity.CENTER_HORIZONTAL
                    it.topMargin =
                        Utils.dpToPx(70f, requireContext())
                }
                setImageResource(R.drawable.ms_ic_empty_search)
                this@emptyLayout.addView(this)
            }
            //title
            AppCompatTextView(ContextThemeWrapper(this.context, R.style.MSTextView_Content)).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also {
                    it.gravity = Gravity.CENTER_HORIZONTAL
                    it.setMargins(
                        0,
                        Utils.dpToPx(25f, this.context),
                        0,
                        0
                    )
                }
                setText(R.string.ms_not_find)
                this@emptyLayout.addView(this)
            }

            //title des
            titleDes = AppCompatTextView(
                ContextThemeWrapper(
                    this.context,
                    R.style.MSTextView_Content_Description_Small
                )
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also {
                    it.gravity = Gravity.CENTER_HORIZONTAL
                    it.setMargins(
                        0,
                        Utils.dpToPx(5f, this.context),
                        0,
                        0
                    )
                }
                setText(R.string.ms_not_found_search)
            }
            this@emptyLayout.addView(titleDes)
            frameRoot.addView(this)
        }

        return frameRoot
    }

    /**
     * Runs its body only while isSetInset is false. It adds the top inset to each top margin; for
     * example, top = 24 px puts the field at 24 px + 15 dp. The bottom inset becomes the root's
     * bottom padding.
     */
    override fun insetsView(rootView: View, top: Int, bottom: Int) {
        if (!isSetInset) {
            icBackToolbar?.also {
                val paramsToobar = it.layoutParams as FrameLayout.LayoutParams
                paramsToobar.topMargin = top + Utils.dpToPx(17f, it.context)
            }
            // icon clear
            val paramsClearAll = icClearSearch.layoutParams as FrameLayout.LayoutParams
            paramsClearAll.topMargin = top + Utils.dpToPx(18f, icClearSearch.context)

            // edit text
            val paramsEdit = editSearch.layoutParams as FrameLayout.LayoutParams
            paramsEdit.topMargin = top + Utils.dpToPx(15f, editSearch.context)

            rootView.setPadding(0, 0, 0, bottom)
        }
    }

    /**
     * Hides the keyboard when the screen stops, but only if it is marked as shown.
     */
    override fun onStop() {
        super.onStop()
        if (isShowKeyboard) {
            Utils.hideKeyboard(activity, editSearch)
            isShowKeyboard = false
        }
    }

    override fun onBackPress(): Boolean {
        // Hides the keyboard whatever the flag says, then defers to the base class for the back
        // result.
        Utils.hideKeyboard(activity, editSearch)
        return super.onBackPress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending debounced message so it is not delivered after the view is gone.
        handleTextChange.removeMessages(WHAT_TEXT_CHANGE)
    }

    /**
     * Shows stored history, or the empty panel with a text chosen by setTextResult when there is
     * none.
     */
    private fun showSearchHistory() {
        val historysList = searchViewModel.searchHistoryLiveData.value
        if (historysList.isNullOrEmpty()) {
            searchAdapter?.submitList(null)
            viewEmpty.visibility = View.VISIBLE
            setTextResult()
        } else {
            // If the fragment has no view the runnable is never posted. The value is read again
            // inside it, so the newest history is submitted.
            view?.post(Runnable {
                checkInitRecyclerView()
                recyclerView?.visibility = View.VISIBLE
                searchAdapter?.submitList(searchViewModel.searchHistoryLiveData.value!!)
                viewEmpty.visibility = View.GONE
            })
        }

    }

    /**
     * Creates the list and adapter once; later calls do nothing. It is added last to frameRoot, so
     * it draws over earlier children except the elevated empty panel.
     */
    private fun checkInitRecyclerView() {
        if (recyclerView == null) {
            recyclerView = RecyclerView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).also {
                    // Starts the list below the app bar.
                    it.topMargin = DimensionValue.topAppbarHeight
                }
                setBackgroundResource(R.drawable.ms_bg_tablayout_home)
                layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                // A touch on the list hides the keyboard. Returning false keeps scrolling working.
                setOnTouchListener { _, _ ->
                    if (isShowKeyboard) {
                        Utils.hideKeyboard(activity, editSearch)
                        isShowKeyboard = false
                    }
                    false
                }
                frameRoot.addView(this)
                val searchAdapterInit =
                    SearchContentAdapter { data, position, actionRequest ->
                        if (data is TitleFuncAdapter) {
                            if (data.idStringFunc == R.string.ms_delete_all) {
                                searchViewModel.deleteAllHistory()
                            }
                            return@SearchContentAdapter
                        }
                        // Every non-header item is treated as a SearchResultContent, so any other
                        // type throws here.
                        data as SearchResultContent
                        clickResultContent = data
                        currentPosition = position

                        if (mainViewModel == null && activity != null && activity is MainChatActivity) {
                            val mainActivity = activity as MainChatActivity
                            mainViewModel = ViewModelProvider(
                                mainActivity,
                                mainActivity.viewModelFactory
                            )[MainViewModel::class.java]
                        }
                        Utils.hideKeyboard(activity, editSearch)
                        // A non-Reeng number that is not the user's own number needs a server
                        // lookup first. The action is stored and finished later by the
                        // phoneNumberAction observer. Reeng numbers, the user's own number and
                        // conversations are handled locally below.
                        if (data.data is PhoneNumber && !data.data.isReeng
                            && data.data.jidNumber != MochaSDKManager.getInstance().myNumber
                        ) {
                            currentActionRequest = actionRequest
                            val phoneNumber = data.data as PhoneNumber
                            searchViewModel.getUserInfo(phoneNumber.jidNumber!!)
                            return@SearchContentAdapter
                        }
                        when (actionRequest) {
                            0 -> {
                                // chat
                                if ((data.data is PhoneNumber) && !checkActionPhoneNumber(
                                        activity,
                                        data.data,
                                        false
                                    )
                                ) return@SearchContentAdapter
                                // The key is the number's jid, or an empty string if that is
                                // missing. For any other data it is the Conversation's key, and
                                // the cast throws if the data is neither type.
                                val conversationKey: String = if (data.data is PhoneNumber) {
                                    data.data.jidNumber ?: ""
                                } else {
                                    (data.data as Conversation).conversationKey
                                }
                                mainViewModel?.openConversation(conversationKey)
                                searchViewModel.addSearchHistory(data)
                            }
                            // Deletes the row from history locally, with the same panel-or-row
                            // update as the lookup path.
                            3 -> {
                                // delete item, remove history
                                searchViewModel.clearSearchHistory(data)
                                val searchHistoryNew = searchViewModel.searchHistoryLiveData.value

                                if (searchHistoryNew != null && searchHistoryNew.isEmpty()) {
                                    viewEmpty.visibility = View.VISIBLE
                                    setTextResult()
                                    searchAdapter?.notifyItemRangeRemoved(0, 2)
                                } else {
                                    searchAdapter?.notifyItemRemoved(position)
                                }
                            }
                            else -> {
                                if ((data.data is PhoneNumber) && !checkActionPhoneNumber(
                                        activity,
                                        data.data,
                                        true
                                    )
                                ) return@SearchContentAdapter

                                val conversationKey: String = if (data.data is PhoneNumber) {
                                    data.data.jidNumber ?: ""
                                } else {
                                    (data.data
                                                as Conversation).conversationKey
                                }
                                // voice call, or video call when actionRequest is 2
                                CallActivity.startCallActivity(
                                    requireContext(),
                                    conversationKey,
                                    actionRequest == 2
                                )
                            }
                        }
                    }
                searchAdapter = searchAdapterInit
                this.adapter = searchAdapterInit
            }
        }
    }

    /**
     * Hides the keyboard for callers outside the fragment without changing isShowKeyboard.
     */
    fun hideKeyboard() {
        Utils.hideKeyboard(activity, editSearch)
    }

    /**
     * Picks the empty-state description from the trimmed query. For example, "  " gives
     * ms_not_found_search, while "an" gives ms_not_found_search_input.
     */
    private fun setTextResult() {
        if (editSearch.text?.trim().isNullOrEmpty()) {
            titleDes.setText(R.string.ms_not_found_search)
        } else {
            titleDes.setText(R.string.ms_not_found_search_input)
        }
    }
}
