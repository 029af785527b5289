package com.jalrolix.mochasdknew.ui.warehouse

import android.view.View
import com.jalrolix.database.entity.Message

/**
 * Clicks from the rows of the media, link and file tabs. Every callback has an empty body, so each
 * tab overrides only the clicks of its own rows.
 */
interface ClickItemWarehouseListener {
    fun onClickImage(adapterPosition: Int, pictureMessage: Message, viewShared: View) {}

    fun onClickLink(linkMessage: Message, link: String?) {}

    fun onClickOptionLink(linkMessage: Message, link: String?) {}

    fun onClickFile(position: Int, fileMessage: Message) {}
}
