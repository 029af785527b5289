/*
 * Row for a sent message that was recalled. It shows a fixed notice in place of the content, sized
 * from the user's font setting.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

/**
 * The text view is passed in by the caller instead of being looked up in the row's view.
 */
class SendRecallViewHolder(view: View, private val tvContent: AppCompatTextView) :
    BaseSendViewHolder(view) {

    init {
        init()
        tvContent.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
    }

    override fun getViewContentMain() = tvContent

    override fun init() {
        super.init()
        // Set once at construction; bindObject leaves this text unchanged.
        tvContent.setText(R.string.ms_message_restored)
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)

    }
}
