/*
 * Adds a quoted-reply header to the received location bubble. The constructor finds the reply
 * views and makes the reply area clickable. bindObject fills the header through bindReplyMessage
 * after the location content is bound.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ReceiveLocationReplyViewHolder : ReceiveLocationViewHolder {
    constructor(itemView: View) : super(itemView) {
        viewReply = itemView.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = itemView.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = itemView.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = itemView.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        // The parent constructor already called init(); it runs again here, now that the reply
        // views are assigned.
        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
