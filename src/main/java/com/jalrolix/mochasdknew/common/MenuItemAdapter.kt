/*
 * Shows MenuItem rows in a bottom-sheet menu list and passes taps to a callback from the caller.
 * Each holder gets one click listener, which looks up its item when tapped; binding chooses
 * between a resource title and a plain string.
 */
package com.jalrolix.mochasdknew.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.MenuItem

class MenuItemAdapter(private val click: (MenuItem) -> Unit) :
    BaseAdapter<MenuItem, MenuItemAdapter.MenuItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.ms_item_menu_bottom_sheet, parent, false)
        val vh = MenuItemViewHolder(v)
        // The position is read from vh.adapterPosition at tap time, not captured here, so rows
        // that have moved still report their current item. The callback runs only when
        // getItemPosition returns non-null.
        v.setOnClickListener {
            getItemPosition(vh.adapterPosition)?.apply {
                click.invoke(this)
            }
        }
        return vh
    }

    inner class MenuItemViewHolder(view: View) : BaseViewHolder<MenuItem>(view) {
        private val tvTitle: AppCompatTextView = view.findViewById(R.id.tvTitle)
        private val ic: AppCompatImageView = view.findViewById(R.id.icon)

        override fun bindObject(item: MenuItem) {
            super.bindObject(item)
            data?.apply {
                // An idTitle above zero is used as a string resource id. Zero or a negative value
                // falls back to titleString, so idTitle 0 shows titleString.
                if (this.idTitle > 0){
                    tvTitle.setText(idTitle)
                }else{
                    tvTitle.text = this.titleString
                }
                ic.setImageResource(this.idIcon)
            }
        }
    }
}
