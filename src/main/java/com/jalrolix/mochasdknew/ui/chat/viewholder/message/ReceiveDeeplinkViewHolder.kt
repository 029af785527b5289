/*
 * Shows a received message whose text comes with up to two action buttons, each opening a deeplink
 * action through the click listener. init() scales the content and button text from the font
 * setting, bindObject decides which buttons appear, and onClick forwards the left or right action
 * of the bound message.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

class ReceiveDeeplinkViewHolder(view: View) : BaseReceiveViewHolder(view) {
    private val tvContent = view.findViewById<AppCompatTextView>(R.id.tvContentMessage)
    private val btnRight = view.findViewById<AppCompatTextView>(R.id.btnRight)
    private val btnLeft = view.findViewById<AppCompatTextView>(R.id.btnLeft)
    private val viewContent = view.findViewById<View>(R.id.viewContent)

    init {
        init()
        // Both buttons route to onClick, which maps them to the deeplink's left and right actions.
        btnLeft.setOnClickListener(this)
        btnRight.setOnClickListener(this)
    }

    override fun init() {
        super.init()
        tvContent.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
        btnLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 15).toFloat())
        btnRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 15).toFloat())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLeft -> {
                // A missing deeplink or action is passed on to the listener as null.
                clickListener?.clickDeeplink(message.deeplink?.leftAction)
            }
            R.id.btnRight -> {
                clickListener?.clickDeeplink(message.deeplink?.rightAction)
            }
            else -> super.onClick(v)
        }
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        super.bindObject(data)
        val message = message
        tvContent.text = message.content
        // With no deeplink, both buttons are hidden.
        if (message.deeplink == null) {
            btnLeft.visibility = View.GONE
            btnRight.visibility = View.GONE
        }
        message.deeplink?.let {
            // A button is shown only when both its action and its label are set. Each branch sets
            // visibility explicitly because a recycled holder may still show a button from the
            // message it displayed before.
            if (it.leftAction != null && it.leftLabel != null) {
                btnLeft.visibility = View.VISIBLE
                btnLeft.text = it.leftLabel
            } else {
                btnLeft.visibility = View.GONE
            }
            if (it.rightAction != null && it.rightLabel != null) {
                btnRight.visibility = View.VISIBLE
                btnRight.text = it.rightLabel
            } else {
                btnRight.visibility = View.GONE
            }
        }
    }

    override fun getViewContentMain(): View {
        return viewContent
    }
}
