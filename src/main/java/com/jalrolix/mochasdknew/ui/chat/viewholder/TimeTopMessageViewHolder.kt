/*
 * Shows a time header in the message list, and the item view itself is the text view. The text
 * size is set once from the user's font size setting plus 14 dip, so a setting of 2 gives 16dp.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils

class TimeTopMessageViewHolder(itemView: View) :
    BaseViewHolder<DataMessageAdapter<Any>>(itemView) {
    private val tvTime: AppCompatTextView = itemView as AppCompatTextView

    init {
        tvTime.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            SettingHandler.getInstance(context).fontSize + 14.toFloat()
        )
    }

    override fun bindObject(`object`: DataMessageAdapter<Any>) {
        super.bindObject(`object`)
        data?.let {
            it.data?.let { item ->
                val time = item as Long
                tvTime.text = Utils.convertToTimeString(resources, time)
            }
        }
    }
}
