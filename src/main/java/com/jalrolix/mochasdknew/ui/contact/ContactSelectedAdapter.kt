/*
 * Adapter for chosen phone numbers: it inflates each row and wires the row's delete icon to report
 * that row's position through positionItemClick.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter

class ContactSelectedAdapter : BaseAdapter<PhoneNumber, ContactSelectedViewHolder>() {
    /**
     * Left null, delete taps do nothing.
     */
    var positionItemClick: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactSelectedViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.ms_item_contact_selected, parent, false).let {
            ContactSelectedViewHolder(it).apply {
                it.findViewById<View>(R.id.icDelete)
                        .setOnClickListener {
                            // Read on each tap, so recycled rows report their current slot, or -1
                            // (RecyclerView.NO_POSITION) while the row is being removed.
                            positionItemClick?.invoke(adapterPosition)
                        }
            }
        }
    }

}
