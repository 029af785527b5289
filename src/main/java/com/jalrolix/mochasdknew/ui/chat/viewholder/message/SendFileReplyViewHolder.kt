/*
 * Adds a quoted reply block to the sent-file row. The constructor binds the base class's reply
 * fields to this layout's views before calling init(). The init() override also makes the reply
 * block clickable. bindObject draws the file message first and then the quoted message through
 * bindReplyMessage.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

open class SendFileReplyViewHolder(view: View) : SendFileViewHolder(view) {

    init {
        viewReply = itemView.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = itemView.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = itemView.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = itemView.findViewById<RoundedImageView>(R.id.imgReply)
        init()
    }

    override fun init() {
        super.init()
        // viewReply is found in the constructor before this call. If the layout lacks it, the ?.
        // skips setting the listener.
        viewReply?.setOnClickListener(this)
    }

    override fun bindObject(dataMessageAdapter: DataMessageAdapter<Any>) {
        super.bindObject(dataMessageAdapter)
        bindReplyMessage()
    }
}
