/*
 * Renders one cell of a media picker grid with a thumbnail, a duration label for type 3 media and
 * a badge showing the selection order. bindObject sets the duration, applies the selection state
 * through updateSelectChange, and then either loads the thumbnail through ImageShowManager bound
 * to the recyclerView or shows an error drawable for media that failed to load. The owner sets
 * isSelectedMax when the selection limit is reached, and unselected cells are then disabled.
 * updateSelectChange can also be called alone to refresh the selection state without reloading the
 * image.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager

class ImageSelectViewHolder(
    itemView: View, private val recyclerView: RecyclerView
) : BaseViewHolder<FileMedia?>(itemView) {
    private val tvDuration: AppCompatTextView = itemView.findViewById(R.id.tvDuration)
    private val txtIndex: AppCompatTextView = itemView.findViewById(R.id.txtIndex)
    private val image: AppCompatImageView = itemView.findViewById(R.id.image)
    /**
     * True when no more items may be selected; it has to be set before binding or refreshing for
     * the enabled state to follow it.
     */
    var isSelectedMax = false

    override fun bindObject(media: FileMedia?) {
        super.bindObject(media)
        data?.let {
            // Media of type 3 carries a duration
            tvDuration.visibility =
                if (it.type == 3) View.VISIBLE else View.GONE
            if (it.type == 3) {
                tvDuration.text = data!!.timeDuration
            }
            updateSelectChange()
            if (it.isLoadFailure) {
                ImageShowManager.clear(recyclerView, image)
                image.setImageResource(R.drawable.ms_img_error_loaded_image)
            } else {
                ImageShowManager.showImageSelectMessage(recyclerView, image, it)
            }
        }
    }

    fun setItem() {
        // This checks the selection state from the data before updating the view from it.
        if (isSelectedMax && !data!!.isSelect) {
            image.isEnabled = false
            val fileMedia = data!!
            image.isSelected = fileMedia.isSelect
        } else {
            val fileMedia = data!!
            image.isSelected = fileMedia.isSelect
            image.isEnabled = true
        }
    }

    fun updateSelectChange() {
        data?.let {
            image.isSelected = it.isSelect
            // For example, a selected item with indexSelect 2 shows the badge "2" and stays
            // enabled; an unselected item shown while isSelectedMax is true hides the badge and
            // disables its image and duration.
            if (it.isSelect) {
                txtIndex.visibility = View.VISIBLE
                txtIndex.text = it.indexSelect.toString()
                image.isEnabled = true
                if (it.type == 3) {
                    tvDuration.isEnabled = true
                }
            } else {
                image.isEnabled = !isSelectedMax
                txtIndex.visibility = View.GONE
                if (it.type == 3) {
                    tvDuration.isEnabled = !isSelectedMax
                }
            }
        }
    }
}
