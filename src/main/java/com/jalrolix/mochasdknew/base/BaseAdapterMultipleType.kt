/*
 * Works like the single-type adapter base but stores untyped items, so one list can hold rows of
 * different classes. Binding passes the raw item to the holder's bindAny.
 */
package com.jalrolix.mochasdknew.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapterMultipleType<V : BaseViewHolder<*>> : RecyclerView.Adapter<V>() {
    var items: ArrayList<Any>? = null

    override fun onBindViewHolder(holder: V, position: Int) {
        holder.bindAny(if (items != null) items!![position] else null)
    }

    fun addItems(addListItem: List<Any>, notifyChanged: Boolean = true) {
        if (items == null) {
            items = ArrayList()
        }
        // Captured before appending so the notified range covers only the new items.
        val position = itemCount
        items!!.addAll(addListItem)
        if (notifyChanged)
            this.notifyItemRangeInserted(position, items!!.size - position)
    }

    fun submitList(list: List<Any>?, notifyChanged: Boolean = true) {
        if (this.items == null) {
            this.items = ArrayList()
        } else {
            this.items!!.clear()
        }
        if (list != null) {
            this.items!!.addAll(list)
        }
        if (notifyChanged) {
            this.notifyDataSetChanged()
        }
    }

    fun addItem(item: Any) {
        if (items == null) {
            items = ArrayList()
        }
        items?.add(item)
        // After the append, itemCount - 1 is the index of the item just added.
        this.notifyItemInserted(itemCount - 1)
    }


    fun remove(index: Int) {
        if (items != null) {
            // index must lie in 0 until the list size, or removeAt throws before any notification
            // is sent.
            items!!.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun getItemPosition(position: Int): Any? {
        var item: Any? = null
        if (position in 0..(itemCount - 1)) {
            if (items != null) {
                item = items!![position]
            }
        }
        return item
    }

    override fun getItemCount(): Int = items?.size ?: 0
}
