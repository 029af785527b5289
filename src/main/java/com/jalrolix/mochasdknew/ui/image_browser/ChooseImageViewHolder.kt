/*
 * Draws one picker cell: the background image loaded from its asset path, with a check mark shown
 * only for the selected item.
 */
package com.jalrolix.mochasdknew.ui.image_browser

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager

class ChooseImageViewHolder(v: View) : BaseViewHolder<FileMedia>(v) {
    private val ivSelected: AppCompatImageView = v.findViewById(R.id.ivSelected)

    private val ivCover: AppCompatImageView = v.findViewById(R.id.ivCover)

    override fun bindObject(obj: FileMedia) {
        super.bindObject(obj)
        // data is read after super.bindObject(obj), so the check mark follows the isSelect flag
        // that the activity toggles before calling notifyItemChanged.
        data?.let {
            ivSelected.visibility = if (it.isSelect) View.VISIBLE else View.GONE
            ImageShowManager.loadImageFromAsset(ivCover, it.path)
        }
    }

}
