/*
 * Shows selectable images using one view type. Each holder gets the shared RecyclerView and the
 * adapter-wide max-select flag, and a tap emits that holder's FileMedia to subscribers of
 * itemClickObservable. recyclerView must be assigned before the first holder is created.
 */
package com.jalrolix.mochasdknew.ui.chat.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.ui.chat.viewholder.ImageSelectViewHolder
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class ImageSelectAdapter : BaseAdapter<FileMedia?, ImageSelectViewHolder>() {
    lateinit var recyclerView: RecyclerView
    var isMaxSelect = false

    /**
     * A PublishSubject only reaches its current subscribers, so taps made before anyone subscribes
     * are dropped.
     */
    private val itemClickPublish by lazy { PublishSubject.create<FileMedia>() }

    val itemClickObservable: Observable<FileMedia>
        get() = itemClickPublish

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageSelectViewHolder {
        return ImageSelectViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.ms_item_image_select,
                parent,
                false
            ), recyclerView
        ).apply {
            itemView.setOnClickListener {
                itemClickPublish.onNext(data!!)
            }
        }
    }

    override fun onBindViewHolder(holder: ImageSelectViewHolder, position: Int) {
        // The flag is copied on every bind, so a change to isMaxSelect reaches a row only when
        // that row is bound again.
        holder.isSelectedMax = isMaxSelect
        Timber.d("onBindViewHolder image $position ")
        super.onBindViewHolder(holder, position)
    }

    override fun getItemViewType(position: Int): Int = 0
}
