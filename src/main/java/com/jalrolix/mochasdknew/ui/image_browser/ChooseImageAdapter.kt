/*
 * Supplies grid cells for the background picker and forwards each cell tap to a Delegate, leaving
 * all selection state to the caller.
 */
package com.jalrolix.mochasdknew.ui.image_browser

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder

class ChooseImageAdapter :
    BaseAdapter<FileMedia, BaseViewHolder<FileMedia>>() {


    var delegate: Delegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<FileMedia> {
        return LayoutInflater.from(parent.context)
            .inflate(
                R.layout.ms_item_choose_image,
                parent, false
            )
            .run {
                val holder = ChooseImageViewHolder(this)
                // The position is read at tap time rather than at creation, because a recycled
                // holder shows different items; the item itself comes from BaseAdapter's
                // getItemPosition.
                this.setOnClickListener {
                    with(holder.adapterPosition) {
                        delegate?.click(this, getItemPosition(this))
                    }
                }
                return@run holder
            }
    }

    interface Delegate {
        fun click(adapterPosition: Int, media: FileMedia?)
    }
}
