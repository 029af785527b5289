/*
 * Adds a loading row to a list adapter. Any item that is a LoadMore gets view type 0 and the
 * shared load-more layout, and binding that row fires the load-more callback. Every other item is
 * typed, created and bound by the subclass.
 */
package com.jalrolix.mochasdknew.base

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.LoadMoreViewHolder

abstract class BaseLoadMoreAdapter<O, V : BaseViewHolder<O>> : BaseAdapter<O, V>() {

    var loadMoreCallBack: (() -> Unit)? = null

    var isLoadMoreAction = false

    var itemCountOnePage = 10

    companion object {
        const val LOADING_TYPE = 0
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): V {
        // Subclasses must not return 0 from getItemTypeOther, because that type is taken by the
        // loading row here.
        val viewHolder = if (viewType == LOADING_TYPE) {
            LoadMoreViewHolder<O>(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.ms_item_load_more,
                    parent,
                    false
                )
            )
        } else {
            createViewHolderOther(parent, viewType)
        }
        return viewHolder as V
    }

    override fun onBindViewHolder(holder: V, position: Int) {
        val type = getItemViewType(position)
        if (type == LOADING_TYPE) {
            // The next page is requested when the loading row gets bound, that is, when it scrolls
            // into view; the holder itself receives no data.
            loadMoreCallBack?.invoke()
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (items!![position]) {
            is LoadMore -> LOADING_TYPE
            else -> getItemTypeOther(position)
        }
    }

    abstract fun createViewHolderOther(parent: ViewGroup, viewType: Int): V

    abstract fun getItemTypeOther(position: Int): Int
}
