/*
 * Adds a quoted-reply header to the received voice-record bubble. The constructor finds the reply
 * views and makes the reply area clickable. bindObject fills the header through bindReplyMessage
 * once the record content has been bound by the parent.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ReceiveRecordReplyViewHolder : ReceiveRecordViewHolder {
    constructor(itemView: View) : super(itemView) {
        viewReply = itemView.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = itemView.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = itemView.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = itemView.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        // init() runs here after the reply views are assigned, so it sees them set.
        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
