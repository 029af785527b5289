/*
 * Adds a quoted-reply header to the outgoing image bubble. The constructor looks up the reply
 * views and routes header clicks to this holder. bindObject draws the image first and then fills
 * in the quoted message.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

class SendImageReplyViewHolder(view: View) : SendImageViewHolder(view) {

    init {
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)

        viewReply = view.findViewById(R.id.viewContentReply)
        tvTitleReply = view.findViewById(R.id.tvTitleReply)
        tvContentReply = view.findViewById(R.id.tvContentReply)
        imgReply = view.findViewById(R.id.imgReply)
        viewReply?.setOnClickListener(this)

        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
