package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R

/**
 * A received message that its sender recalled: the receive-side twin of SendRecallViewHolder.
 * The bubble (tvContent) is built by MessageViewHolderFactory and only shows the fixed
 * "message recalled" text.
 */
class ReceiveRecallViewHolder(view: View, private val tvContent: AppCompatTextView) :
    BaseReceiveViewHolder(view) {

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
        tvContent.setText(R.string.ms_message_restored)
    }
}
