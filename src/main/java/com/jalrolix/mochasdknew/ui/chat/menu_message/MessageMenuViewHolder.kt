/*
 * Binds one entry of the message action menu, showing the model's idString as its label and its
 * icon as the image. Both views are looked up once when the holder is built.
 */
package com.jalrolix.mochasdknew.ui.chat.menu_message

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.MessageMenuModel

class MessageMenuViewHolder(itemView: View) : BaseViewHolder<MessageMenuModel?>(itemView) {
    private val tvName: AppCompatTextView = itemView.findViewById(R.id.tvName)
    private val icon: AppCompatImageView = itemView.findViewById(R.id.icon)

    override fun bindObject(model: MessageMenuModel?) {
        super.bindObject(model)
        tvName.setText(model!!.idString)
        icon.setImageResource(model.icon)
    }
}
