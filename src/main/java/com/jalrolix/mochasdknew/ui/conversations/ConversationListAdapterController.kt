/*
 * Keeps a ConversationListAdapter and the RecyclerView that shows it in step as conversations are
 * loaded, inserted, moved, removed or changed. bindView must run before any method that reads
 * layoutManager or recyclerView, because both are lateinit and would otherwise throw. Whole lists
 * go through listChanged or submitList, while inserts, moves and removals edit adapter.items
 * directly and send the matching notify call. Field-level changes find the row by conversationKey
 * near the visible range and rebind only the named parts of its holder. The shared isLastPage flag
 * decides whether a LoadMore item trails the list.
 */
package com.jalrolix.mochasdknew.ui.conversations

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.base.LoadMore

import timber.log.Timber

class ConversationListAdapterController(val conversationListAdapter: ConversationListAdapter) {
    /**
     * When false, listChanged ends the submitted list with a LoadMore item; addConversations sets
     * it to true after every call.
     */
    var isLastPage: Boolean = false
    private var isLoadingMore: Boolean = false
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var recyclerView: RecyclerView

    fun bindView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // The cast throws ClassCastException unless the RecyclerView uses a LinearLayoutManager,
        // which the visible-position lookups rely on.
        this.layoutManager = recyclerView.layoutManager as LinearLayoutManager
    }

    fun addConversations(newList: List<Conversation>, isReset: Boolean = false) {
        if (isReset) {
            // With isReset the old items are dropped first, so newList becomes the whole list
            // rather than being appended to it.
            conversationListAdapter.items?.clear()
        }
        this.conversationListAdapter.addItems(newList)
        this.isLastPage = true
    }

    /**
     * Each event is inserted at its own index in list order, so a later index must already count
     * the earlier inserts; for example, inserting at 0 and then at 2 puts the second item two rows
     * below the first new one.
     */
    fun addNewConversations(list: List<BaseConversationsViewModel.AddConversationEvent>) {
        this.conversationListAdapter.checkAndCreateList()
        if (this.conversationListAdapter.items != null) {
            list.forEach {
                this.conversationListAdapter.items?.add(it.index, it.conversation)
                this.conversationListAdapter.notifyItemInserted(it.index)
            }
        }
    }

    fun listChanged(newList: List<Conversation>) {
        if (!this.isLastPage) {
            // Keep the existing load-more item at the end instead of adding a new one
            val list = newList.toMutableList<Any>()
            if (this.conversationListAdapter.itemCount > 0 && this.conversationListAdapter.items!![this.conversationListAdapter.itemCount - 1] is LoadMore) {
                list.add(this.conversationListAdapter.items!![this.conversationListAdapter.itemCount - 1])
            } else {
                list.add(LoadMore)
            }
            this.conversationListAdapter.submitList(list)
        } else {
            // On the last page there is no LoadMore item, so the conversations are submitted as
            // they are.
            this.conversationListAdapter.submitList(newList)
        }
    }

    fun listConversationChange(it: List<ConversationChangeAction>) {
        it.forEach { action ->
            this.updateViewHolderByConversationKey(action.conversationKey) { viewHolder ->
                // Rebind only the parts named by each change code
                action.actionChange.forEach { actionChange ->
                    when (actionChange) {
                        // One action may carry several codes, applied in order; for example, [3,
                        // 6] calls bindName and then bindMessageUnRead, and a code not listed here
                        // rebinds nothing.
                        1 -> {
                            viewHolder.bindContent()
                            viewHolder.bindMessageUnRead()
                        }
                        2 -> viewHolder.bindAvatar()
                        3 -> viewHolder.bindName()
                        4 -> {
                            viewHolder.bindAvatar()
                            viewHolder.bindName()
                        }
                        0 -> viewHolder.bindLastMessageStatus()
                        8 -> viewHolder.bindOnOffNotify()
                        7 -> viewHolder.setPinState()
                        6 -> viewHolder.bindMessageUnRead()
                    }
                }
            }
        }
    }

    /**
     * Rebinds the same two parts as change code 1.
     */
    fun deleteHistoryMessageConversationChange(conversationKey: String) {
        this.updateViewHolderByConversationKey(conversationKey) {
            it.bindContent()
            it.bindMessageUnRead()
        }
    }

    fun deleteConversation(number: String) {
    }

    /**
     * Scans only the rows currently on screen and returns the index of the first Conversation with
     * that key. It returns null when items is null, nothing is visible or no row matches, and it
     * skips non-Conversation items such as LoadMore.
     */
    private fun findPositionViewHolderByKey(
        conversationKey: String,
        buffer: Int = 0
    ): Int? {
        val list = this.conversationListAdapter.items ?: return null

        val fistPos = this.layoutManager.findFirstVisibleItemPosition()
        val lastPos =
            this.layoutManager.findLastVisibleItemPosition()

        if (fistPos == RecyclerView.NO_POSITION || lastPos < fistPos) return null

        for (i in fistPos..lastPos) {
            if (i >= list.size) {
                break
            }
            if ((list[i] !is Conversation) || (list[i] as Conversation).conversationKey != conversationKey) {
                continue
            }
            return i
        }
        return null
    }

    private fun updateViewHolderByConversationKey(
        conversationKey: String,
        function: (viewHolder: ConversationViewHolder) -> Unit
    ) {
        val list = this.conversationListAdapter.items ?: return

        val fistPos = this.layoutManager.findFirstVisibleItemPosition()
        var lastPos = this.layoutManager.findLastVisibleItemPosition()

        // Widens the visible range by three rows on each side and clamps it to the list bounds;
        // for example, with rows 2..8 visible in a list of 10, the scan covers 0..9.
        if (fistPos == RecyclerView.NO_POSITION || lastPos < -1) return

        // Also look at a few items just outside the visible range
        var i = fistPos - 3
        i = if (i < 0) 0 else i

        lastPos += 3
        lastPos = if (lastPos >= list.size) list.size - 1 else lastPos

        while (i <= lastPos) {
            if ((list[i] !is Conversation) || (list[i] as Conversation).conversationKey != conversationKey) {
                i++
                continue
            }
            // Returns null for a row that is not laid out, which often happens in the three-row
            // margin; notifyItemChanged then lets the adapter rebind that row later.
            val viewHolder = this.recyclerView.findViewHolderForAdapterPosition(i)
            if (viewHolder is ConversationViewHolder) {
                function.invoke(viewHolder)
            } else {
                this.conversationListAdapter.notifyItemChanged(i)
            }
            // Only the first matching row is updated.
            break
        }
    }

    fun deleteAt(index: Int) {
        this.conversationListAdapter.remove(index)
    }

    fun markReadAt(index: Int) {
        // Nothing happens when no ConversationViewHolder is attached at that index.
        val viewHolder = this.findConversationViewHolder(index)
        if (viewHolder != null) {
            viewHolder.bindLastMessageStatus()
            viewHolder.bindMessageUnRead()
        }
    }

    private fun findConversationViewHolder(
        position: Int
    ): ConversationViewHolder? {
        val viewHolder = this.findViewHolderByPosition(position)
        if (viewHolder != null && viewHolder is ConversationViewHolder) {
            return viewHolder
        }
        return null
    }

    private fun findViewHolderByPosition(
        position: Int
    ): BaseViewHolder<Any>? {
        // Only the generic type goes unchecked; a holder that is not a BaseViewHolder still throws
        // ClassCastException.
        @Suppress("unchecked_cast")
        return (this.recyclerView.findViewHolderForAdapterPosition(position)
                as BaseViewHolder<Any>?)
    }

    /**
     * Each string is "old,target", and both values are shifted by offset; for example, "3,0" with
     * an offset of 1 moves item 4 to 1. Moves run one after another, and the first pair out of
     * range stops all the remaining ones.
     */
    fun movementActions(it: List<String>, offset: Int) {
        if (this.conversationListAdapter.items != null) {
            Timber.d("offset move $offset")
            for (item in it) {
                val oldPosition = item.split(",")[0].toInt()
                val targetPosition = item.split(",")[1].toInt()

                val ofOldPosition = oldPosition + offset
                val ofTargetPosition = targetPosition + offset
                if (ofOldPosition < 0 || ofOldPosition > this.conversationListAdapter.itemCount - 1
                    || ofTargetPosition < 0 || ofTargetPosition > this.conversationListAdapter.itemCount - 1
                ) return
                val viewModel =
                    this.conversationListAdapter.items?.removeAt(ofOldPosition) as Conversation
                this.conversationListAdapter.items?.add(ofTargetPosition, viewModel)
                this.conversationListAdapter.notifyItemMoved(ofOldPosition, ofTargetPosition)
                // If the list was at the top, it is scrolled back to 0 so a conversation moved to
                // the top stays in view.
                if (this.layoutManager.findFirstVisibleItemPosition() == 0) {
                    this.recyclerView.scrollToPosition(0)
                }
            }
        }
    }

    fun submitList(toMutableList: MutableList<Conversation>) {
        this.conversationListAdapter.submitList(toMutableList)
    }

    /**
     * jidNumber is used as the conversation key; code 0 rebinds the avatar, code 1 the name, and
     * any other code is ignored.
     */
    fun eventsPhoneActionChange(it: List<PhoneNumberChangeAction>) {
        it.forEach { action ->
            this.updateViewHolderByConversationKey(action.jidNumber) { viewHolder ->
                action.listAction.forEach { actionChange ->
                    when (actionChange) {
                        0 -> viewHolder.bindAvatar()
                        1 -> viewHolder.bindName()
                    }
                }
            }
        }
    }
}
