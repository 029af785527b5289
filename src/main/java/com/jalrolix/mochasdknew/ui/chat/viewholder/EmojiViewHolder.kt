/*
 * Binds one emoji cell by asking the shared EmojiLoaderManger for the bitmap stored under the
 * model's key. The bitmap is set on the image view when the loader's callback delivers it.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder

import android.view.View
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.model.EmojiModel
import com.jalrolix.mochasdknew.widget.RoundedImageView

class EmojiViewHolder(itemView: View) : BaseViewHolder<EmojiModel?>(itemView) {
    private val imgEmoji: RoundedImageView = itemView.findViewById(R.id.imgEmoji)

    override fun bindObject(model: EmojiModel?) {
        super.bindObject(model)
        data?.let {
            EmojiLoaderManger.getInstance(context)
                .loadBitmapEmojiByKey(it.key) { bitmap -> imgEmoji.setImageBitmap(bitmap) }
        }
    }
}
