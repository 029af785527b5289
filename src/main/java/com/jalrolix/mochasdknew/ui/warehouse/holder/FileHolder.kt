/*
 * Binds a Message to a file row. The file name fills the title, Utils.readableFileSize turns
 * fileSize into the description, and FileUtils picks the avatar icon from the name's extension. A
 * tap on the row hands the adapter position and the message to the listener, if one was given.
 */
package com.jalrolix.mochasdknew.ui.warehouse.holder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.warehouse.ClickItemWarehouseListener
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.RoundedImageView

class FileHolder(
    view: View,
    val listener: ClickItemWarehouseListener? = null
) : BaseViewHolder<Message>(view) {
    private val ivAvatar: RoundedImageView = view.findViewById(R.id.iv_avatar)
    private val tvTitle: AppCompatTextView = view.findViewById(R.id.tv_title)
    private val tvDesc: AppCompatTextView = view.findViewById(R.id.tv_desc)
    private val layoutRoot: View = view.findViewById(R.id.layout_root)

    override fun bindObject(item: Message) {
        super.bindObject(item)
        item?.let {
            tvTitle.text = it.fileName
            tvDesc.text = Utils.readableFileSize(item.fileSize)
            // fileName must be non-null here or this throws NullPointerException. A name without
            // an extension gets the generic file icon, as in the chat's file rows.
            FileUtils.setImageFile(ivAvatar, FileUtils.getExtension(it.fileName!!) ?: "")
            // The listener is set again on every bind, so a recycled row reports the message it
            // now shows. adapterPosition is read when the row is tapped, not when it is bound.
            layoutRoot.setOnClickListener {
                listener?.onClickFile(adapterPosition, item)
            }
        }
    }

    fun bindProgress(message: Message) {

    }
}
