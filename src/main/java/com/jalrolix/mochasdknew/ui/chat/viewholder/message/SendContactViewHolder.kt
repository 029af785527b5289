/*
 * Binds a sent contact card into a chat row: avatar, name, phone text, and areas for messaging or
 * calling the contact. The constructor finds the views and runs init(), which wires the clickable
 * areas and sizes the text by the user's font offset. bindObject looks up the phone stored in
 * fileName among local contacts to choose the avatar and name, and onClick passes the message plus
 * an action code to the listener.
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

open class SendContactViewHolder(view: View) : BaseSendViewHolder(view) {

    private var tvName: AppCompatTextView
    private var tvMessage: AppCompatTextView
    private var tvCall: AppCompatTextView
    private var viewCall: View
    private var viewMessage: View
    private val viewMain: View
    private var tvPhone: AppCompatTextView
    private var imgAvatar: RoundedImageView

    init {
        imgAvatar = itemView.findViewById(R.id.imgAvatar)
        tvName = itemView.findViewById(R.id.tvName)
        tvCall = itemView.findViewById(R.id.tvName)
        tvMessage = itemView.findViewById(R.id.tvMessage)
        tvPhone = itemView.findViewById(R.id.tvPhone)
        viewCall = itemView.findViewById(R.id.viewCall)
        viewMessage = itemView.findViewById(R.id.viewMessage)
        viewMain = itemView.findViewById(R.id.viewContent)

        init()
    }

    override fun init() {
        super.init()
        viewCall.setOnClickListener(this)
        viewMessage.setOnClickListener(this)
        viewMain.setOnClickListener(this)
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (15 + settingHandler.fontSize).toFloat())
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, (15 + settingHandler.fontSize).toFloat())
        tvCall.setTextSize(TypedValue.COMPLEX_UNIT_SP, (15 + settingHandler.fontSize).toFloat())
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // The message area and the whole card send action 0, and the call area sends 1. The
            // message is read from data.data and cast to Message, which throws if data is null or
            // holds another type.
            R.id.viewMessage, R.id.viewContent -> {
                clickListener?.let { listener ->
                    val message = data!!.data as Message
                    listener.clickActionContact(message, 0)
                }
            }
            R.id.viewCall -> {
                clickListener?.let { listener ->
                    val message = data!!.data as Message
                    listener.clickActionContact(message, 1)
                }
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun getViewContentMain(): View {
        return viewMain
    }

    override fun bindObject(dataMessageAdapter: DataMessageAdapter<Any>) {
        super.bindObject(dataMessageAdapter)
        message?.let { message ->
            tvPhone.text = message.fileName
            // A null fileName is looked up as an empty string. The avatar is requested even when
            // no contact is found, and in that case the name falls back to the message content.
            val contactLocal = getPhoneNumber(message.fileName ?: "")
            ImageShowManager.showAvatar(imgAvatar!!, contactLocal)
            contactLocal?.let {
                tvName.text = contactLocal.showName
            }?:run{
                tvName.text = message.content
            }

        }
    }
}
