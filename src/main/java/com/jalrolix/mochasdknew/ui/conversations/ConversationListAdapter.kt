package com.jalrolix.mochasdknew.ui.conversations

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseLoadMoreAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder

/**
 * Conversation rows of one tab ("all", "group"), with a LoadMore row at the end while more pages exist.
 * The tab decides which pin time a row shows.
 */
class ConversationListAdapter(
    val tab: String,
    private val clickListener: ConversationAdapterClick<Conversation>
) : BaseLoadMoreAdapter<Any, BaseViewHolder<Any>>() {

    companion object {
        const val CONVERSATION_TYPE = 1
    }

    var inSelectMode = false
        private set

    fun setSelectMode(isSelectMode: Boolean) {
        inSelectMode = isSelectMode
    }

    override fun createViewHolderOther(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ms_item_conversation, parent, false)
        return ConversationViewHolder(view, this, clickListener)
    }

    override fun getItemTypeOther(position: Int): Int = CONVERSATION_TYPE
}
