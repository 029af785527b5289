/*
 * Row for a location the user sent, showing the message content and a line naming who received it.
 * Both texts are sized from the user's font setting. A tap on the content bubble asks the click
 * listener to open the map for this message.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.contact.TextHelper
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

open class SendLocationViewHolder(view: View) : BaseSendViewHolder(view) {

    private val tvReceiveLocation: AppCompatTextView = view.findViewById(R.id.tvSentLocation)
    private val tvContent: AppCompatTextView = view.findViewById(R.id.tvContent)

    val viewContent: View = view.findViewById(R.id.viewContent)

    init {
        init()
    }

    override fun init() {
        super.init()
        viewContent.setOnClickListener(this)
        // The size is the setting plus 15 dip, so a font setting of 3 gives 18 dip.
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 15).toFloat())
        tvReceiveLocation.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
    }

    override fun onClick(v: View?) {
        // Taps on the content bubble go to the map handler. Any other view wired to this holder,
        // such as the reply block in the reply subclass, falls back to the base handler.
        if (v!!.id == R.id.viewContent) {
            clickListener?.clickMapMessage(message)
        } else
            super.onClick(v)
    }


    override fun getViewContentMain(): View {
        return viewContent
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        tvContent.text = message.content
        val context: Context = context
        val conversation = conversation
        // Stays empty when there is no conversation or its type is neither 0 nor 1, so the
        // sentence is built with a blank name.
        var name: String? = ""
        // Conversation type 0 is a one-to-one chat, 1 is a group
        if (conversation != null && conversation.type == 0) {
            val userNumber = conversation.conversationKey
            name = getShowName(userNumber)
        } else if (conversation != null && conversation.type == 1) {
            name = conversation.groupName
        }

        tvReceiveLocation.text =
            TextHelper.fromHtml(context.getString(R.string.ms_you_sent_location, name))

    }
}
