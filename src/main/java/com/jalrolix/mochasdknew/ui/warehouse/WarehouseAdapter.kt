package com.jalrolix.mochasdknew.ui.warehouse

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.warehouse.holder.FileHolder
import com.jalrolix.mochasdknew.ui.warehouse.holder.LinksHolder
import com.jalrolix.mochasdknew.ui.warehouse.holder.PhotosHolder

/**
 * One adapter for the three tabs of WarehouseMediaFragment. The tab sets its type once:
 * 0 photos and videos, 1 links, 2 files; every row of the list is of that type.
 */
class WarehouseAdapter : BaseAdapter<Message, BaseViewHolder<Message>>() {
    private var typeParent = 0
    private var mListener: ClickItemWarehouseListener? = null

    fun setTypeParent(type: Int) {
        typeParent = type
    }

    /**
     * Holders take the listener when they are created, so it is set before the list is shown.
     */
    fun setMListener(listener: ClickItemWarehouseListener?) {
        mListener = listener
    }

    override fun getItemViewType(position: Int): Int = typeParent

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Message> {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> PhotosHolder(inflater.inflate(R.layout.ms_item_photo_warehouse, parent, false), mListener)
            1 -> LinksHolder(inflater.inflate(R.layout.ms_item_link_warehouse, parent, false), mListener)
            else -> FileHolder(inflater.inflate(R.layout.ms_item_file_warehouse, parent, false), mListener)
        }
    }
}
