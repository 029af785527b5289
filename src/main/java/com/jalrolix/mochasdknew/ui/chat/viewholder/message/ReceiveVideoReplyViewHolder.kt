/*
 * Adds a quoted-reply header to the received video row: the reply views are looked up at
 * construction and the header is made clickable. Each bind fills in the video first and then the
 * reply preview.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

class ReceiveVideoReplyViewHolder(view: View) : ReceiveVideoViewHolder(view) {

    init {
        viewReply = view.findViewById(R.id.viewContentReply)
        tvTitleReply = view.findViewById(R.id.tvTitleReply)
        tvContentReply = view.findViewById(R.id.tvContentReply)
        imgReply = view.findViewById(R.id.imgReply)
        viewReply?.setOnClickListener(this)
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
