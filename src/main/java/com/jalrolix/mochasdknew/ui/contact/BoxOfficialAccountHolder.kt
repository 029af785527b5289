/*
 * Shows a box of official accounts in a horizontal RecyclerView and passes taps up to a
 * BoxOfficialAccountAdapterListener. The inner OfficialAccountAdapter is created once per holder
 * and wired in init, so bindObject only replaces its items and a rebound holder keeps the same
 * adapter and delegate.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.BoxOfficialAccountProvisional
import com.jalrolix.mochasdknew.ui.official_account.OfficialAccountAdapter

/**
 * The official accounts box: a horizontal row of accounts and a "see all" link.
 */
class BoxOfficialAccountHolder(view: View, private val listener: BoxOfficialAccountAdapterListener?) :
    BaseViewHolder<BoxOfficialAccountProvisional?>(view) {
    private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
    private val adapter = OfficialAccountAdapter()

    init {
        view.findViewById<View>(R.id.tvViewAll).setOnClickListener { listener?.clickViewAll() }
        recyclerView.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        adapter.setDelegate(object : OfficialAccountAdapter.Delegate {
            override fun click(position: Int, data: OfficialAccount?) {
                // Rows whose account is null are dropped here, since the listener takes a non-null
                // OfficialAccount; with no listener a tap does nothing.
                if (data != null) listener?.click(position, data)
            }
        })
    }

    override fun bindObject(data: BoxOfficialAccountProvisional?) {
        super.bindObject(data)
        adapter.updateItems(data?.items)
    }
}
