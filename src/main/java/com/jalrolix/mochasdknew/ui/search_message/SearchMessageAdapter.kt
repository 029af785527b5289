package com.jalrolix.mochasdknew.ui.search_message

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter

/**
 * Messages found by a search in one conversation; a row tap goes to the delegate with its
 * position and message.
 */
class SearchMessageAdapter : BaseAdapter<Message, SearchMessageViewHolder>() {
    private var delegate: Delegate? = null

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchMessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ms_item_search_message, parent, false)
        return SearchMessageViewHolder(view, delegate)
    }

    interface Delegate {
        fun click(pos: Int, ent: Message?)
    }
}
