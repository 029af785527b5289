/*
 * Manages a list of conversations with a multi-select mode: a long click enters selection, later
 * clicks toggle rows, and clickMenu applies pin, mark-read, delete or hide to the selected set.
 * onCreate gets the shared MainViewModel from the host activity and then calls initViewModel. The
 * subclass must assign viewModel there, because the observers registered right after it read that
 * lateinit field. createAdapter needs recyclerView to be set first, since it binds the adapter and
 * controller to it. The adapter callback, onBackPress and clickMenu all share the selection state
 * (isSelectMode, conversationsSelected, countSelectConversationUnPin and each item's isSelect),
 * and each resets it when selection ends.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment
import com.jalrolix.mochasdknew.util.ToastUtils
import java.util.ArrayList
import kotlinx.coroutines.launch

@SuppressLint("NotifyDataSetChanged")
abstract class BaseListConversationFragment<VM : BaseConversationsViewModel> : BaseFragment() {
    /**
     * Menu ids passed to clickMenu; EXIT_MENU skips the empty-selection check and falls through to
     * the shared reset at the end.
     */
    companion object {
        const val EXIT_MENU = 0
        const val MARK_AS_READ_MENU = 1
        const val DELETE_CONVERSATION_MENU = 2
        const val PIN_CONVERSATION_MENU = 3
        const val HIDE_CONVERSATION_MENU = 4
    }

    /**
     * Assigned by the subclass in initViewModel, before onCreate observes it.
     */
    lateinit var viewModel: VM
    /**
     * Assigned only when the host is a MainChatActivity; itemClick uses it to open a conversation.
     */
    lateinit var mainViewModel: MainViewModel
    /**
     * Tab key passed to getPinTime and to the adapter, so pin state is read for this tab.
     */
    var tab: String = "all"
    var isSelectMode = false
    /**
     * Null until the first selection; the callbacks create it on demand, and clickMenu sets it
     * back to null after an action.
     */
    var conversationsSelected: MutableList<Conversation>? = null
    private var isPinMode = true
    /**
     * Number of selected conversations whose pin time in this tab is zero or less. A value above
     * zero means the pin action pins; zero means it unpins.
     */
    var countSelectConversationUnPin = 0
    var viewNoConversation: View? = null

    var recyclerView: RecyclerView? = null
    var conversationListAdapter: ConversationListAdapter? = null
    var adapterController: ConversationListAdapterController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? MainChatActivity)?.let { mainActivity ->
            mainViewModel = ViewModelProvider(
                mainActivity,
                mainActivity.viewModelFactory
            )[MainViewModel::class.java]
        }
        initViewModel()
        // For each deleted key, a linear scan finds its adapter position; the result is -1 when
        // the key is absent or the adapter is null.
        viewModel.deleteConversationActionLiveData.observe(this) { keys: List<String> ->
            keys.forEach { key ->
                val threadPosition = conversationListAdapter?.items?.run {
                    for (i in 0 until size) {
                        // Only Conversation rows are compared; other row types are skipped.
                        if (i < size && this[i] is Conversation && (this[i] as Conversation).conversationKey == key) {
                            return@run i
                        }
                    }
                    return@run -1
                } ?: -1
                // Rows are removed through the controller, then the subclass hook can update its
                // empty-state view.
                if (threadPosition != -1) {
                    adapterController?.deleteAt(threadPosition)
                    checkShowNowConversation()
                }
            }
        }
        // A contact change can affect any row, so the whole list is redrawn.
        viewModel.eventContactsChangeLiveData().observe(this) { _ ->
            conversationListAdapter?.notifyDataSetChanged()
        }
    }

    abstract fun initViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * While selecting, back clears each item's flag, the list and the counter, redraws the rows,
     * and returns true to consume the press.
     */
    override fun onBackPress(): Boolean {
        if (isSelectMode) {
            isSelectMode = false
            countSelectConversationUnPin = 0
            conversationsSelected?.let {
                it.forEach { item ->
                    item.isSelect = false
                }
            }
            conversationsSelected?.clear()
            changeSelectModeAdapter()
            return true
        }
        return super.onBackPress()
    }

    /**
     * Builds the row callback, the adapter and its controller, then attaches them to recyclerView,
     * which must be non-null here.
     */
    fun createAdapter() {
        val adapterCallback = object : ConversationAdapterClick<Conversation> {
            override fun itemClick(data: Conversation?, pos: Int, dataHolder: BaseViewHolder<*>?) {
                super.itemClick(data, pos, dataHolder)
                data?.let {
                    if (isSelectMode) {
                        // Creates the selection list on first use and stores it back in the field.
                        val conversationsSelected = conversationsSelected ?: ArrayList<Conversation>().apply {
                            conversationsSelected = this
                        }
                        // isSelect still holds the state before the toggle further down, so true
                        // here means this click deselects the row.
                        if (data.isSelect) {
                            conversationsSelected.remove(data)
                            // Example: select two unpinned rows and one pinned row, and the
                            // counter is 2, so changePinMenu(true). Deselect both unpinned rows
                            // and it drops to 0 with the list non-empty, so changePinMenu(false).
                            if (data.getPinTime(tab) <= 0) {
                                countSelectConversationUnPin--
                            }
                            if (activity is MainChatActivity) {
                                (activity as MainChatActivity).changePinMenu(countSelectConversationUnPin > 0 || conversationsSelected.isEmpty())
                            }
                        } else {
                            conversationsSelected.add(data)
                            if (data.getPinTime(tab) <= 0) {
                                countSelectConversationUnPin++
                            }
                            if (activity is MainChatActivity) {
                                (activity as MainChatActivity).changePinMenu(countSelectConversationUnPin > 0 || conversationsSelected.isEmpty())
                            }
                        }
                        // The flag is flipped only after the bookkeeping above, and only this row
                        // is redrawn.
                        data.isSelect = !data.isSelect
                        (dataHolder as ConversationViewHolder).showSelectMode(true, false)
                        return
                    }
                    // Outside select mode, a click opens the conversation.
                    mainViewModel.openConversation(data)
                }
            }

            override fun itemLongClick(
                data: Conversation?,
                pos: Int,
                holder: BaseViewHolder<*>?
            ) {
                super.itemLongClick(data, pos, holder)
                // Enters select mode, then adds the pressed row and redraws the visible rows.
                isSelectMode = true
                data?.let {
                    val conversationsSelected = conversationsSelected ?: ArrayList<Conversation>().apply {
                        conversationsSelected = this
                    }
                    conversationsSelected.add(it)
                    data.isSelect = !data.isSelect
                    if (it.getPinTime(tab) <= 0) {
                        // The counter is set to 1 for an unpinned row and left unchanged for a
                        // pinned one.
                        countSelectConversationUnPin = 1
                    }
                    changeSelectModeAdapter()
                    if (activity is MainChatActivity) {
                        (activity as MainChatActivity).showMenuConversation(countSelectConversationUnPin > 0)
                    }
                }
            }

            override fun clickCheckBox(data: Conversation, isCheck: Boolean) {
                val dataTmp = conversationsSelected ?: ArrayList()
                if (isCheck) {
                    dataTmp.add(data)
                } else {
                    dataTmp.remove(data)
                }
            }
        }
        // The adapter receives the current tab and the callback above.
        conversationListAdapter = ConversationListAdapter(tab, adapterCallback)
        conversationListAdapter?.loadMoreCallBack = {
        }
        adapterController = ConversationListAdapterController(conversationListAdapter!!)

        recyclerView?.setAdapter(conversationListAdapter)
        adapterController?.bindView(recyclerView!!)
    }

    /**
     * Hook for subclasses; called after each deleted row is removed.
     */
    open fun checkShowNowConversation() {}

    /**
     * Passes the mode to the adapter and then refreshes rows near the visible range.
     */
    fun changeSelectModeAdapter() {
        recyclerView?.let {
            conversationListAdapter?.setSelectMode(isSelectMode)
            // Refresh the visible rows plus a few rows around them
            val first = (it.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val last = (it.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val extra = 4
            // The range is clamped to the list bounds. Example: first=2, last=9, itemCount=12
            // gives start 0 and end min(13, 11) = 11.
            val start = if ((first - extra) < 0) 0 else (first - extra)
            val end =
                if ((last + extra) > (conversationListAdapter!!.itemCount - 1)) conversationListAdapter!!.itemCount - 1 else last + extra
            for (i in start..end) {
                val holder = it.findViewHolderForAdapterPosition(i)
                holder?.let {
                    if (it is ConversationViewHolder) {
                        it.showSelectMode(isSelectMode, false)
                    }
                }
                // A position with no bound ConversationViewHolder is marked changed, so it rebinds
                // with the new mode.
                if (holder !is ConversationViewHolder) {
                    conversationListAdapter?.notifyItemChanged(i)
                }
            }
        }
    }

    fun showSelectMode() {}

    fun cancelSelectMode() {}

    /**
     * Returns false when not selecting, or when the selection is empty for any id other than 0.
     * Otherwise returns true, except when pinning is refused.
     */
    fun clickMenu(menuId: Int): Boolean {
        if (!isSelectMode || (conversationsSelected.isNullOrEmpty() && menuId != 0)) {
            return false
        }
        when (menuId) {
            PIN_CONVERSATION_MENU -> {
                // The last argument pins when any selected row is unpinned. A false result shows
                // the limit toast and keeps the selection.
                if (!viewModel.pinConversation(conversationsSelected!!, tab, countSelectConversationUnPin > 0)) {
                    ToastUtils.showToast(requireContext(), R.string.ms_pin_max_conversation)
                    return false
                }
                // A counter of 0 means every selected row was pinned, so this was an unpin.
                // Example: three pinned rows give the unpin-more message with 3.
                val msg = if (countSelectConversationUnPin == 0) {
                    if (conversationsSelected!!.size == 1) {
                        getString(R.string.ms__unpin_one_conversation)
                    } else {
                        getString(R.string.ms_unpin_more_conversation, conversationsSelected!!.size)
                    }
                } else {
                    if (conversationsSelected!!.size == 1) {
                        getString(R.string.ms_pin_one_conversation)
                    } else {
                        getString(R.string.ms_pin_more_conversation, conversationsSelected!!.size)
                    }
                }
                ToastUtils.showToast(requireContext(), msg)
            }
            MARK_AS_READ_MENU -> {
                viewModel.markReadConversation(conversationsSelected!!)
            }

            DELETE_CONVERSATION_MENU -> {
                // Returns right away; selection is cleared only on confirm, so a cancel leaves it
                // intact.
                DialogConfirm.Builder().setType(0).setTitle(
                    if (conversationsSelected!!.size == 1) R.string.ms_delete_one_conversation_confirm else R.string.ms_delete_more_conversation_confirm,
                )
                    .setMessage(R.string.ms_content_delete_conversation_des)
                    .setButtonPositive(R.string.ms_delete)
                    .setButtonNegative(R.string.ms_cancel)
                    .setPositiveCallback { _ ->
                        viewModel.deleteConversations(conversationsSelected!!)

                        conversationsSelected?.let {
                            it.forEach { item ->
                                item.isSelect = false
                            }
                        }
                        isSelectMode = false
                        changeSelectModeAdapter()
                        conversationsSelected?.clear()
                        countSelectConversationUnPin = 0
                        // Set to null so the next selection creates a new list.
                        conversationsSelected = null
                        if (activity is MainChatActivity) {
                            (activity as MainChatActivity).hideMenuMain()
                        }
                    }
                    .show(this.fragmentManager ?: this.childFragmentManager)
                return true
            }
            HIDE_CONVERSATION_MENU -> {
                // Reads the stored hide PIN on the background dispatcher, then shows the UI on the
                // main dispatcher.
                fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                    val oldPin = EncryptSharePreferenceUtil.getInstance(requireContext())
                        .getString("pin_hide_conversation")
                    launch(AppExecutors.getInstance().mainDispatcher) {
                        // With no stored PIN, a dialog comes first and its confirm button leads to
                        // hideConversations; otherwise PIN input opens directly.
                        if (oldPin == null) {
                            DialogConfirm.Builder().setType(0).setTitle(
                                R.string.ms_hide_conversation
                            )
                                .setMessage(
                                    if (conversationsSelected!!.size == 1)
                                        R.string.ms_hide_thread_chat_des else R.string.ms_hide_multi_thread_chat_des
                                )
                                .setButtonPositive(R.string.ms_set_pin)
                                .setButtonNegative(R.string.ms_cancel)
                                .setPositiveCallback { _ ->
                                    hideConversations()
                                }
                                .show(this@BaseListConversationFragment.fragmentManager ?: this@BaseListConversationFragment.childFragmentManager)
                        } else {
                            hideConversations()
                        }
                    }
                }
                // Returns without resetting, so the selection stays while the PIN screen is open.
                return true
            }
        }
        // Remaining actions end the selection mode
        conversationsSelected?.let {
            it.forEach { item ->
                item.isSelect = false
            }
        }
        isSelectMode = false
        changeSelectModeAdapter()
        conversationsSelected?.clear()
        countSelectConversationUnPin = 0
        conversationsSelected = null
        return true
    }

    /**
     * Joins the selected keys with commas and drops the trailing one. For example, keys a and b
     * give "a,b". This needs a non-empty selection, which clickMenu checks before the hide action.
     */
    private fun hideConversations() {
        val listId = StringBuilder()
        conversationsSelected?.let {
            it.forEach { item ->
                listId.append(item.conversationKey).append(",")
            }
        }
        listId.deleteCharAt(listId.length - 1)
        // Casts the host to MainChatActivity to open InputPinFragment with mode 1 and the key
        // list.
        activity?.let {
            (it as MainChatActivity).addFragmentWithSlide(
                InputPinFragment.newInstance(1, listId.toString())
            )
        }
    }
}
