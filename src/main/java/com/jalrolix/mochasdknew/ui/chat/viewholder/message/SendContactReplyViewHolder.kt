/*
 * Extends the sent-contact row with a quoted reply block. The constructor points the base class's
 * reply fields at this layout's views, makes the reply block clickable and calls init(). Each bind
 * draws the contact card first and then the quoted message through bindReplyMessage.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class SendContactReplyViewHolder(view: View) : SendContactViewHolder(view) {

    init {
        viewReply = itemView.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = itemView.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = itemView.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = itemView.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        init()
    }

    override fun bindObject(dataMessageAdapter: DataMessageAdapter<Any>) {
        super.bindObject(dataMessageAdapter)
        bindReplyMessage()
    }

}
