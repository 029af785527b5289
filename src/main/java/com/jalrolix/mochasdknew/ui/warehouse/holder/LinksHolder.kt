/*
 * Shows a shared link stored in a Message. Gson parses the filePath JSON into MetaData: its url
 * becomes the title, its title the description, and its imageUrl the thumbnail that Glide loads.
 * Both the row and the option button hand the message and that url to the listener.
 */
package com.jalrolix.mochasdknew.ui.warehouse.holder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.bigzun.crawlerurl.MetaData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.widget.RoundedImageView

class LinksHolder(
    view: View,
    val listener: ClickItemWarehouseListener? = null
) : BaseViewHolder<Message>(view) {
    private val ivAvatar: RoundedImageView = view.findViewById(R.id.iv_avatar)
    private val tvTitle: AppCompatTextView = view.findViewById(R.id.tv_title)
    private val tvDesc: AppCompatTextView = view.findViewById(R.id.tv_desc)
    private val btnOption: View = view.findViewById(R.id.btn_option)
    private val layoutRoot: View = view.findViewById(R.id.layout_root)

    override fun bindObject(item: Message) {
        super.bindObject(item)
        item?.let { item ->
            try {
                // filePath is parsed as JSON into MetaData. If parsing throws, the catch below
                // clears title, description, image and listeners left from the previously bound item.
                val metaData =
                    GsonProvider.gsonInstance.fromJson(item.filePath, MetaData::class.java)
                // Gson returns null for a null filePath, so this read then throws
                // NullPointerException and the catch resets the row.
                tvTitle.text = metaData.url
                tvDesc.text = metaData.title
                // The same default image shows while the thumbnail loads and if the load fails.
                Glide.with(ivAvatar.context).load(metaData.imageUrl)
                    .apply(
                        RequestOptions()
                            .error(R.drawable.ms_df_image)
                            .placeholder(R.drawable.ms_df_image)
                    )
                    .into(ivAvatar)

                // The lambda captures the metaData parsed in this bind, so a tap reports the url
                // for this item.
                layoutRoot.setOnClickListener {
                    listener?.onClickLink(item, metaData.url)
                }

                btnOption.setOnClickListener {
                    listener?.onClickOptionLink(item, metaData.url)
                }


            } catch (exception: Exception) {
                "bindObject: ${exception.message}"
                tvTitle.text = ""
                tvDesc.text = ""
                // Clearing first cancels any pending load for this view, so an earlier item's
                // image cannot land on top of the default image set next.
                Glide.with(ivAvatar.context).clear(ivAvatar)
                ivAvatar.setImageResource(R.drawable.ms_df_image)
                layoutRoot.setOnClickListener(null)
                btnOption.setOnClickListener(null)
            }

        }

    }

}
