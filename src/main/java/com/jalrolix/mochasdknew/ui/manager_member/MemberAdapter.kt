/*
 * Adapts one page's PhoneNumber list into rows. Items whose isPending is true get a pending row
 * with approve and reject buttons, and every other item gets a member row with a menu. Both row
 * types report to the same ClickListener.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.view.LayoutInflater
import android.view.ViewGroup

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder

class MemberAdapter(private val clickListener: ManagerMemberPageAdapter.ClickListener) : BaseAdapter<PhoneNumber, BaseViewHolder<PhoneNumber>>() {
    var isTabAdmin = false
    var isAdmin = false

    override fun getItemViewType(position: Int): Int {
        // A missing item falls back to the member row type 0.
        return if (getItem(position)?.isPending == true) -1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<PhoneNumber> {
        val inflater = LayoutInflater.from(parent.context)
        // isTabAdmin is read once, when a row holder is created, while isAdmin is pushed on every
        // bind.
        return when (viewType) {
            -1 -> PendingViewHolder(inflater.inflate(R.layout.ms_item_pending_member, parent, false), clickListener)
            else -> MemberViewHolder(inflater.inflate(R.layout.ms_item_manage_member, parent, false), isTabAdmin, clickListener)
        }
    }

    /**
     * Only member rows receive isAdmin; pending rows are bound without it.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<PhoneNumber>, position: Int) {
        (holder as? MemberViewHolder)?.isAdmin = isAdmin
        super.onBindViewHolder(holder, position)
    }
}
