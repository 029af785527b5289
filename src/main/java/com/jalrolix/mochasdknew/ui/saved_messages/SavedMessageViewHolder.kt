/*
 * Binds one saved message into a row: name, formatted time, text and an avatar keyed by the
 * conversation key. Its layoutContent and btnAction views are public so the adapter can attach
 * listeners to them.
 */
package com.jalrolix.mochasdknew.ui.saved_messages

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.database.entity.NoteMessage
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

import java.text.SimpleDateFormat

class SavedMessageViewHolder(v: View) :
    BaseViewHolder<NoteMessage>(v) {
    private val deliver: View = v.findViewById(R.id.deliver)
    private val ivAvatar: RoundedImageView = v.findViewById(R.id.ivAvatar)
    private val tvTitle: AppCompatTextView = v.findViewById(R.id.tvTitle)
    private val tvTime: AppCompatTextView = v.findViewById(R.id.tvTime)

    private val tvContent: AppCompatTextView = v.findViewById(R.id.tvContent)
    val layoutContent: View = v.findViewById(R.id.layoutContent)
    val btnAction: View = v.findViewById(R.id.btnAction)

    override fun bindObject(t: NoteMessage) {
        super.bindObject(t)
        // Only the row at position 0 hides the deliver view.
        deliver.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
        data?.let {
            tvTitle.text = it.name
            tvTime.text = timeToString(it.timestamp)
            tvContent.text = it.content
            AvatarLoaderManager.getInstance()
                .showAvatarUser(ivAvatar, "${it.conversationKey}")
        }
    }

    private fun timeToString(milliseconds: Long): String {
        // This uses the default locale and time zone. The pattern gives a 24-hour hour:minute
        // followed by day/month/four-digit year. The Long is accepted because DateFormat treats a
        // Number as epoch milliseconds.
        val formatter = SimpleDateFormat("HH:mm dd/MM/yyyy")
        return formatter.format(milliseconds)
    }
}
