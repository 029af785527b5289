/*
 * Supplies rows for the saved-message list, inflating each row and attaching its listeners once at
 * creation rather than on every bind. Taps on the content and on the action button go to the
 * delegate with the holder's position and the item found for it. A long press is handled inside
 * the adapter: it copies the text and shows a toast.
 */
package com.jalrolix.mochasdknew.ui.saved_messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.entity.NoteMessage
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils

class SavedMessageAdapter : BaseAdapter<NoteMessage, BaseViewHolder<NoteMessage>>() {

    /**
     * When this is null, clicks are dropped by the safe calls.
     */
    var delegate: Delegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): BaseViewHolder<NoteMessage> {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.ms_item_saved_message, parent, false)
        val holder = SavedMessageViewHolder(v)
        holder.layoutContent.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The position is read when the click happens, not when the holder is created, so
                // a recycled holder reports the row it currently shows.
                holder.adapterPosition.also {
                    delegate?.click(it, getItemPosition(it))
                }
            }
        })
        // Long press copies the message content to the clipboard
        holder.layoutContent.setOnLongClickListener { view ->
            getItemPosition(holder.adapterPosition)?.also {
                // A message with null content is copied as an empty string.
                Utils.copyToClipboard(view.context, it.content ?: "")
                ToastUtils.showToastSuccess(view.context, R.string.ms_copy_message_successfully)
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }
        holder.btnAction.setOnClickListener {
            holder.adapterPosition.also {
                delegate?.clickAction(it, getItemPosition(it))
            }
        }
        return holder
    }


    interface Delegate {

        fun click(position: Int, item: NoteMessage?)

        fun clickAction(position: Int, item: NoteMessage?)
    }

}
