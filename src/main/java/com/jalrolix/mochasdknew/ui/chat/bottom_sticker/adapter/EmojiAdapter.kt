/*
 * Shows emoji items with a single view type, inflating one row layout per holder and sending taps
 * to the sticker view listener. The tap handler is set once per created holder and looks up the
 * emoji from the holder's current adapter position when tapped, so a recycled row reports the item
 * it shows now. Binding is left to the base adapter.
 */
package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.model.EmojiModel
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.ui.chat.viewholder.EmojiViewHolder

class EmojiAdapter(
    var clickListener: EmotionExtendView.StickerViewListener? = null
) : BaseAdapter<EmojiModel?, EmojiViewHolder>() {

    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ms_item_emoji, parent, false)
        val holder = EmojiViewHolder(view)
        view.setOnClickListener {
            val emoji = getItem(holder.adapterPosition)
            clickListener?.emojiClick(emoji)
        }
        return holder
    }

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
    }
}
