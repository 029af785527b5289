/*
 * Fills one grid cell for a photo or video Message. An IMAGE message loads its filePath with
 * Glide. Any other type shows videoThumbLocal through ImageShowManager, with the play icon
 * visible. A tap on the image passes the position, the message and the image view to the listener.
 */
package com.jalrolix.mochasdknew.ui.warehouse.holder

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.util.toPx

class PhotosHolder(
    view: View,
    val listener: ClickItemWarehouseListener? = null
) : BaseViewHolder<Message>(view) {
    private var ivPhoto: AppCompatImageView = view.findViewById(R.id.iv_photo)
    private var icPlay: View = view.findViewById(R.id.icPlayVideo)

    override fun bindObject(item: Message) {
        super.bindObject(item)
        item?.let { message ->
            icPlay.visibility = if (message.messageType == Message.IMAGE) {
                View.GONE
            } else {
                View.VISIBLE
            }
            if (message.messageType == Message.IMAGE) {
                val img = message.filePath
                try {
                    Glide.with(ivPhoto).load(img).apply(
                        RequestOptions()
                            .placeholder(R.drawable.ms_df_image)
                            .error(R.drawable.ms_df_image)
                    ).into(ivPhoto)

                } catch (exception: Exception) {
                    "bindObject: ${exception.message}"
                }
            } else {
                // Both sides are a third of the screen width, rounded down by integer division,
                // minus twice 16.toPx. With 1080 px and 16.toPx of 48, that gives 360 - 96 = 264.
                ImageShowManager.showImageMessage(
                    ivPhoto, message.videoThumbLocal,
                    PhoneSizeHolder.getWidthPixels() / 3 - 16.toPx * 2,
                    PhoneSizeHolder.getWidthPixels() / 3 - 16.toPx * 2
                )
            }
        }

        // This listener is set outside the let, so it is attached on every bind.
        // bindingAdapterPosition is read when the image is tapped, not when it is bound.
        ivPhoto.setOnClickListener {
            listener?.onClickImage(
                bindingAdapterPosition,
                item!!,
                ivPhoto
            )
        }

    }
}
