package com.jalrolix.mochasdknew.ui.chat.menu_message

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.listener.AdapterClickListener
import com.jalrolix.mochasdknew.model.MessageMenuModel

/**
 * The items of the long-press menu overlay (ms_layout_menu_message); a tap reports the item to
 * clickListener.
 */
class MessageMenuAdapter(
    private val clickListener: AdapterClickListener<MessageMenuModel?>
) : BaseAdapter<MessageMenuModel?, MessageMenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageMenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ms_item_message_menu, parent, false)
        val holder = MessageMenuViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time, since the holder is rebound as it is recycled.
            val position = holder.adapterPosition
            if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                clickListener.itemClick(getItem(position), position, holder)
            }
        }
        return holder
    }
}
