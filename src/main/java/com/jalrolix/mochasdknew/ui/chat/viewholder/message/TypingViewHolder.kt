/*
 * Shows the typing indicator in a chat. Binding starts the dot animation, loads the avatar and
 * picks a received-message bubble background. The background choice is read from the shared
 * Typing.positionType rather than from the bound item. The conversation field has to be set before
 * bindObject, or no avatar is shown. After binding, the owner can stop or restart the animation
 * through stopTyping and resetAndStart.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.ui.chat.adapter.Typing
import com.jalrolix.mochasdknew.widget.RoundedImageView
import com.jalrolix.mochasdknew.widget.TypingDotView

class TypingViewHolder(view: View) : BaseViewHolder<DataMessageAdapter<Any>>(view) {
    private var phoneNumberIsTyping: PhoneNumber? = null
    /**
     * Read only by bindAvatar; if it is still null at bind time, the avatar is left untouched.
     */
    var conversation: Conversation? = null
    /**
     * The animation is started before the avatar and background are set, so the dots run even when
     * the avatar is skipped.
     */
    override fun bindObject(`object`: DataMessageAdapter<Any>) {
        super.bindObject(`object`)
        itemView.findViewById<TypingDotView>(R.id.typingView).start()
        bindAvatar()
        setPositionType()
    }

    /**
     * Maps Typing.positionType to a bubble shape: 0 is alone, 1 is start, 2 is between and 3 is
     * end. Any other value falls back to the alone shape, so a value of 7 gives the same bubble as
     * 0.
     */
    fun setPositionType() {
        when (Typing.positionType) {
            0 ->
                itemView.findViewById<TypingDotView>(R.id.typingView).setBackgroundResource(
                    R.drawable.ms_bg_receive_alone_message
                )
            2 ->
                itemView.findViewById<TypingDotView>(R.id.typingView).setBackgroundResource(
                    R.drawable.ms_bg_receive_between_message
                )
            1 ->
                itemView.findViewById<TypingDotView>(R.id.typingView).setBackgroundResource(
                    R.drawable.ms_bg_receive_start_message
                )
            3 ->
                itemView.findViewById<TypingDotView>(R.id.typingView).setBackgroundResource(
                    R.drawable.ms_bg_receive_end_message
                )
            else -> itemView.findViewById<TypingDotView>(R.id.typingView).setBackgroundResource(R.drawable.ms_bg_receive_alone_message)
        }
    }

    fun bindAvatar() {
        // The avatar is loaded only for a conversation whose type is 0. For any other type,
        // imgAvatar keeps whatever image it already had.
        if (conversation != null && conversation!!.type == 0) {
            ImageShowManager.showAvatar(
                itemView.findViewById<RoundedImageView>(R.id.imgAvatar),
                conversation!!.getPhoneNumber(context)
            )
        }
    }

    /**
     * Stops the dot animation without unbinding the holder. resetAndStart can restart it later.
     */
    fun stopTyping() {
        itemView.findViewById<TypingDotView>(R.id.typingView).stop()
    }

    fun resetAndStart() {
        itemView.findViewById<TypingDotView>(R.id.typingView).resetAndStart()
    }

}
