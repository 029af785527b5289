/*
 * Builds rows for the blocked-contact list and forwards taps to a Delegate, which may be null, in
 * which case taps are dropped. Listeners are attached once per holder in onCreateViewHolder. Each
 * tap then reads the holder's current adapterPosition and passes it with the model that
 * getItemPosition returns for that position.
 */
package com.jalrolix.mochasdknew.ui.blocked_chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder

class BlockedChatAdapter : BaseAdapter<BlockContactModel, BaseViewHolder<BlockContactModel>>() {
    var delegate: Delegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<BlockContactModel> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ms_item_blocked_chat, parent, false)
        val holder = BlockedChatViewHolder(view)
        holder.layoutContent.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // This is read at tap time so it follows list changes. It is -1
                // (RecyclerView.NO_POSITION) once the holder is no longer bound.
                val pos = holder.adapterPosition
                delegate?.click(pos, getItemPosition(pos))
            }
        })
        holder.btnAction.setOnClickListener {
            val pos = holder.adapterPosition
            delegate?.clickAction(pos, getItemPosition(pos))
        }
        return holder
    }

    interface Delegate {
        fun click(position: Int, model: BlockContactModel?)
        fun clickAction(position: Int, model: BlockContactModel?)
    }
}
