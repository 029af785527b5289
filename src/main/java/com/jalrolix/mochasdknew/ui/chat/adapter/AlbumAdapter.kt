/*
 * Builds album rows from one inflated layout and turns each row tap into the tapped item's adapter
 * position, which it pushes through a subject that callers observe. Binding is left to
 * BaseAdapter.
 */
package com.jalrolix.mochasdknew.ui.chat.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.ui.chat.viewholder.AlbumViewHolder
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AlbumAdapter : BaseAdapter<Album?, AlbumViewHolder>() {

    private val itemClickPublish by lazy { PublishSubject.create<Int>() }

    val itemClickObservable: Observable<Int>
        get() = itemClickPublish

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return AlbumViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.ms_item_album_select_chat,
                parent,
                false
            )
        ).apply {
            // The position is read at tap time, so it reflects moves since the holder was created;
            // a row that has already been removed reports RecyclerView.NO_POSITION, which is -1.
            itemView.setOnClickListener { itemClickPublish.onNext(adapterPosition) }
        }
    }
}
