/*
 * Shows a received location message: the location text plus a label naming the sender. Both text
 * sizes grow with the user's font setting. The constructor assigns viewContentBase before init(),
 * so init() can make it clickable through getViewContentMain. A tap on it opens the map through
 * clickListener, and any other click goes to the base class.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

open class ReceiveLocationViewHolder : BaseReceiveViewHolder {
    private val tvReceiveLocation: AppCompatTextView
    private val tvContent: AppCompatTextView

    constructor(itemView: View) : super(itemView) {
        tvReceiveLocation = itemView.findViewById(R.id.tvReceivedLocation)
        tvContent = itemView.findViewById(R.id.tvContent)
        icResend = itemView.findViewById<AppCompatImageView>(R.id.icResend)
        // This must be set before init(), because init() attaches the click listener through
        // getViewContentMain.
        viewContentBase = itemView.findViewById(R.id.viewContent)
        init()
    }

    override fun init() {
        super.init()
        getViewContentMain()?.setOnClickListener(this)
        // The base size is 15dp plus the setting's offset; an offset of 2 gives 17dp.
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f + settingHandler.fontSize)
        tvReceiveLocation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f + settingHandler.fontSize)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Only the content area opens the map; other views, such as the resend icon, fall
            // through to the base handler.
            R.id.viewContent -> {
                clickListener?.clickMapMessage(message)
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun getViewContentMain(): View? = viewContentBase

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val item = message
        if (item != null) {
            tvContent.text = item.content
            tvReceiveLocation.text =
                context.getString(R.string.ms_user_send_a_location, ownerName)
        }
        bindResendIcon()
    }
}
