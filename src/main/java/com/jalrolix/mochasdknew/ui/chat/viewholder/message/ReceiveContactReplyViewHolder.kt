/*
 * Adds a quoted-reply block to the received contact message row. It assigns the reply views
 * inherited from ReceiveContactViewHolder, and after the normal contact binding it fills them
 * through bindReplyMessage.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ReceiveContactReplyViewHolder(view: View) : ReceiveContactViewHolder(view) {
    /**
     * The reply fields and the reply click listener are set before init() is called.
     */
    init {
        viewReply = view.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = view.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = view.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = view.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        init()
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        // Contact binding runs first, and then the reply block is filled.
        super.bindObject(data)
        bindReplyMessage()
    }
}
