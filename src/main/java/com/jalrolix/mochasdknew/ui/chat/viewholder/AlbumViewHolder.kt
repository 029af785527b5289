/*
 * Shows one media album as a list row with its number of files, its name and a cover image loaded
 * from a local path. It reads the album through data once super.bindObject has run, and it leaves
 * the views unchanged when that is null.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.widget.RoundedImageView

class AlbumViewHolder(itemView: View) : BaseViewHolder<Album?>(itemView) {

    override fun bindObject(album: Album?) {
        super.bindObject(album)
        data?.let {
            itemView.findViewById<AppCompatTextView>(R.id.tvCount)
                .text = it.listFileMedia.size.toString()
            itemView.findViewById<AppCompatTextView>(R.id.tvName).text = it.name
            // The first media item gives the cover, so listFileMedia must hold at least one entry.
            ImageShowManager.showImageLocal(
                itemView.findViewById<RoundedImageView>(R.id.imgAlbum),
                it.listFileMedia[0].path
            )
        }
    }
}
