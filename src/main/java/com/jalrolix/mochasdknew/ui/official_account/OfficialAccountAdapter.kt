/*
 * Shows official accounts in ms_item_official_account rows and reports each row tap to one
 * Delegate, which may be null or replaced at any time.
 */
package com.jalrolix.mochasdknew.ui.official_account

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter

/**
 * Lists official accounts; a row tap goes to the delegate with the position and the account there.
 */
class OfficialAccountAdapter : BaseAdapter<OfficialAccount?, OfficialAccountViewHolder>() {
    private var delegate: Delegate? = null

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfficialAccountViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ms_item_official_account, parent, false)
        val holder = OfficialAccountViewHolder(view)
        view.setOnClickListener {
            // The position is read when the row is tapped, not when the holder is created, so a
            // recycled holder reports the row it currently shows.
            val pos = holder.bindingAdapterPosition
            delegate?.click(pos, getItemPosition(pos))
        }
        return holder
    }

    interface Delegate {
        fun click(position: Int, data: OfficialAccount?)
    }
}
