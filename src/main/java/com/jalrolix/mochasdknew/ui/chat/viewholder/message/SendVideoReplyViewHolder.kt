/*
 * Reuses SendVideoViewHolder for an outgoing video that replies to another message. The
 * constructor looks up the quoted-message views by id in the inflated layout and assigns them to
 * the inherited reply fields. It makes the quoted block clickable through this holder. Each bind
 * draws the video first, then calls bindReplyMessage to fill the quoted part.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView

/*
 * Loại tin nhắn video reply
 * */
class SendVideoReplyViewHolder(view: View) : SendVideoViewHolder(view) {

    init {
        viewReply = (view.findViewById<ConstraintLayout>(R.id.viewContentReply))
        tvTitleReply = view.findViewById<AppCompatTextView>(R.id.tvTitleReply)
        tvContentReply = view.findViewById<EmoTextViewListChat>(R.id.tvContentReply)
        imgReply = view.findViewById<RoundedImageView>(R.id.imgReply)
        // Taps on the quoted block reach this holder's onClick.
        viewReply?.setOnClickListener(this)
        // Called only once the reply fields are set.
        init()
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        bindReplyMessage()
    }
}
