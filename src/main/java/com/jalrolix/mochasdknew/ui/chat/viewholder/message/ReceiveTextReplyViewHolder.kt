/*
 * Extends the text message holder with a reply preview. It looks up the reply views from the
 * layout before init() runs, makes the reply area clickable through this holder, and binds the
 * replied-to content after the normal text binding.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

class ReceiveTextReplyViewHolder(
    view: View,
    listener: SmartTextClickListener?
) : ReceiveTextViewHolder(view, listener) {

    private var mClickListener: SmartTextClickListener? = null

    init {
        // These are assigned before init() so that init() already sees the reply views.
        tvElapsedTime = view.findViewById(R.id.tvElapsedTime)
        viewReply = view.findViewById(R.id.viewContentReply)
        tvTitleReply = view.findViewById(R.id.tvTitleReply)
        tvContentReply = view.findViewById(R.id.tvContentReply)
        imgReply = view.findViewById(R.id.imgReply)
        // Taps on the reply block go to this holder's onClick.
        viewReply?.setOnClickListener(this)
        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }

}
