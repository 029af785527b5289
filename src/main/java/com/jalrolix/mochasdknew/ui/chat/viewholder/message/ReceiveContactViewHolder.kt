/*
 * Shows a received contact card in the chat list and turns taps on it into contact actions for the
 * click listener. Construction wires the views and runs init(), which registers this holder as the
 * click listener and scales the text sizes from the user's font setting. bindObject fills the card
 * from the bound message, and onClick reports which part was tapped as a numeric action code.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.RoundedImageView

open class ReceiveContactViewHolder(view: View) : BaseReceiveViewHolder(view) {
    private val imgAvatarContact = view.findViewById<RoundedImageView>(R.id.imgAvatarContact)
    private val tvName = view.findViewById<AppCompatTextView>(R.id.tvName)
    private val tvCall = view.findViewById<AppCompatTextView>(R.id.tvName)
    private val tvMessage = view.findViewById<AppCompatTextView>(R.id.tvMessage)
    private val tvPhone = view.findViewById<AppCompatTextView>(R.id.tvPhone)
    private val viewCall = view.findViewById<View>(R.id.viewCall)
    private val viewMessage = view.findViewById<View>(R.id.viewMessage)
    private val viewMain = view.findViewById<View>(R.id.viewContent)


    init {
        viewContentBase = view.findViewById(R.id.viewContent)
        init()
    }

    override fun getViewContentMain(): View? {
        return viewContentBase
    }

    override fun init() {
        super.init()
        viewCall.setOnClickListener(this)
        viewMessage.setOnClickListener(this)
        viewMain.setOnClickListener(this)
        // Text size is the stored font setting plus 15 dip, so a setting of 2 gives 17 dip.
        tvName.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
        tvCall.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )
        tvMessage.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            (settingHandler.fontSize + 15).toFloat()
        )

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Tapping the message button or the card body reports action code 0, while the call
            // button reports 1; any other view falls back to the base handler.
            R.id.viewMessage, R.id.viewContent -> {
                clickListener?.clickActionContact(
                    data!!.data as Message,
                    0
                )
            }
            R.id.viewCall -> {
                clickListener?.clickActionContact(
                    data!!.data as Message,
                    1
                )
            }
            else -> super.onClick(v)
        }
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        super.bindObject(data)
        message?.let { message ->
            tvPhone.text = message.fileName
            // The message's file name is both shown in tvPhone and passed to getPhoneNumber, with
            // a null file name looked up as an empty string; the avatar is requested with whatever
            // the lookup returns.
            val phoneNumber = getPhoneNumber(message.fileName ?: "")
            ImageShowManager.showAvatar(imgAvatarContact, phoneNumber)
            // When the lookup finds an entry its display name is shown, otherwise the message
            // content is used as the name.
            phoneNumber?.let { phone -> tvName.text = phone.showName } ?: run {
                tvName.text = message.content
            }
        }
    }
}
