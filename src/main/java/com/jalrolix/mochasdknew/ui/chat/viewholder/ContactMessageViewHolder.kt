/*
 * Binds a shared phone contact by showing its display name and its avatar through
 * ImageShowManager; a null contact leaves the views as they were last bound.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ContactMessageViewHolder(itemView: View) : BaseViewHolder<PhoneNumber?>(itemView) {

    override fun bindObject(number: PhoneNumber?) {
        super.bindObject(number)
        number?.let {
            itemView.findViewById<AppCompatTextView>(R.id.tvName).text = it.showName
            ImageShowManager.showAvatar(itemView.findViewById<RoundedImageView>(R.id.imgAvatar), it, false)
        }
    }
}
