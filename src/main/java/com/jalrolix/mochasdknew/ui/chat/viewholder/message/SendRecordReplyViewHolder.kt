/*
 * Sent voice-recording row that also shows the message it replies to. The constructor finds the
 * reply views and sends their clicks to this holder. Each bind fills the audio part first, then
 * the reply block.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

class SendRecordReplyViewHolder(view: View) : SendRecordAudioViewHolder(view) {
    init {
        viewReply = view.findViewById<ConstraintLayout>(R.id.viewContentReply)
        tvTitleReply = view.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = view.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = view.findViewById<RoundedImageView>(R.id.imgReply)
        viewReply?.setOnClickListener(this)
        // Runs init() a second time now that the reply views are assigned; the parent constructor
        // ran it before they existed.
        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
