/*
 * Holds a RecyclerView's rows in a nullable ArrayList that is created on first write, and hands
 * the item at each bound position to the holder's bindObject. Every mutator changes the list first
 * and then sends the matching notify call, so the reported count and the notification agree.
 * submitList and addItems can skip notifying when the caller will refresh later.
 */
package com.jalrolix.mochasdknew.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<A, V : BaseViewHolder<A>> : RecyclerView.Adapter<V> {
    var items: ArrayList<A>? = null

    constructor()
    constructor(items: ArrayList<A>?) {
        this.items = items
    }

    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }

    override fun onBindViewHolder(holder: V, position: Int) {
        // getItemCount reports 0 while items is null, so RecyclerView binds only once a list
        // exists.
        holder.bindObject((if (items != null) items!![position] else null) as A)
    }

    fun addItems(addListItem: List<A>, notifyChanged: Boolean = true) {
        checkAndCreateList()
        // The old size, taken before appending, is where the inserted range starts: 3 items plus 2
        // new ones gives notifyItemRangeInserted(3, 2).
        var position = itemCount
        items!!.addAll(addListItem)
        if (notifyChanged) {
            this.notifyItemRangeInserted(position, items!!.size - position)
        }
    }

    fun updateItems(list: List<A>?) {
        if (items == null) {
            items = ArrayList()
        } else {
            // Clearing reuses the same ArrayList instance, so a list passed to the constructor is
            // emptied as well.
            items!!.clear()
        }
        if (list != null) {
            items!!.addAll(list)
        }
        notifyDataSetChanged()
    }


    fun submitList(list: List<A>?, notifyChanged: Boolean = true) {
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

    fun addItem(item: A) {
        checkAndCreateList()
        items!!.add(item)
        notifyItemInserted(itemCount - 1)
    }

    fun remove(index: Int) {
        if (items != null) {
            items!!.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun getItemPosition(position: Int): A? {
        var item: A? = null
        // Out-of-range positions, such as -1 or the size, yield null instead of throwing.
        if (position in 0..(itemCount - 1)) {
            if (items != null) {
                item = items!![position]
            }
        }
        return item
    }

    fun checkAndCreateList() {
        if (items == null) {
            items = ArrayList()
        }
    }

    override fun onViewDetachedFromWindow(holder: V) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.clearAnimation()
    }

    fun getItem(position: Int): A? {
        if (items != null && items!!.size > position && position >= 0) {
            return items!![position]
        }
        return null
    }

}
