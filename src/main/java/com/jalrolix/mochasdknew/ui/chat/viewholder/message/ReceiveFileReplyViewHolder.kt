/*
 * Extends the received file bubble with a quoted-reply header. It fills the inherited reply view
 * fields from its own layout and makes the header clickable. After the base binding, it draws the
 * replied-to message into the header.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ReceiveFileReplyViewHolder(view: View) : ReceiveFileViewHolder(view) {
    init {
        viewReply = view.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = view.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = view.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = view.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        init()
    }

    override fun init() {
        super.init()
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        super.bindObject(data)
        // Runs after the base file binding, so the reply header is filled for the same bound
        // message.
        bindReplyMessage()
    }

}
