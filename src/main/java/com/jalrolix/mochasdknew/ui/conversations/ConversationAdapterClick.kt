package com.jalrolix.mochasdknew.ui.conversations

import com.jalrolix.mochasdknew.base.BaseViewHolder

/**
 * Row callbacks of ConversationListAdapter: tap, long press and the select-mode check box.
 */
interface ConversationAdapterClick<T> {
    fun itemClick(data: T?, pos: Int, dataHolder: BaseViewHolder<*>?) {}

    fun itemLongClick(data: T?, pos: Int, holder: BaseViewHolder<*>?) {}

    fun clickCheckBox(data: T, isCheck: Boolean)
}
