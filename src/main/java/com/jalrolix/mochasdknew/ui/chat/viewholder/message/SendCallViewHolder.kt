/*
 * Binds an outgoing call record into a chat row: an icon, a state line and a content line chosen
 * by the message's call state, plus a label shown only for CALL_OUT messages and a call-again
 * button. The constructor finds the views, stores the content container in the base class's
 * viewContentBase, wires the call-again click and then runs init(), which scales the three text
 * views by the user's font offset. bindObject fills the texts for the current call state, and
 * onClick hands call-again to the listener.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.contact.TextHelper
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils

class SendCallViewHolder(
    view: View
) : BaseSendViewHolder(view) {

    private val icCallState: AppCompatImageView
    private val tvCallState: AppCompatTextView
    private val tvContent: AppCompatTextView
    private val tvCallAgain: AppCompatTextView
    private val tvCallOut: AppCompatTextView


    init {
        icCallState = itemView.findViewById(R.id.icCallState)
        tvCallState = itemView.findViewById(R.id.tvCallState)
        tvContent = itemView.findViewById(R.id.tvContent)
        tvCallAgain =
            itemView.findViewById(R.id.tvCallAgain)
        tvCallOut = itemView.findViewById(R.id.tvCallOut)
        // getViewContentMain returns this base field, so it must be set here.
        viewContentBase = itemView.findViewById(R.id.viewContent)
        tvCallAgain.setOnClickListener(this)
        init()
    }

    override fun init() {
        super.init()
        // Sizes are a base in sp plus the user offset. For example, a fontSize of 2 gives 17 sp
        // for the content and 15 sp for the state line.
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, (15 + settingHandler.fontSize).toFloat())
        tvCallState.setTextSize(TypedValue.COMPLEX_UNIT_SP, (13 + settingHandler.fontSize).toFloat())
        tvCallAgain.setTextSize(TypedValue.COMPLEX_UNIT_SP, (15 + settingHandler.fontSize).toFloat())
    }

    override fun bindObject(dataMessageAdapter: DataMessageAdapter<Any>) {
        super.bindObject(dataMessageAdapter)

        message?.let { messageCall ->
            if (messageCall.messageType == Message.CALL_OUT)
                tvCallOut.visibility = View.VISIBLE
            else
                tvCallOut.visibility = View.GONE

            val isVideo = messageCall.isVideoCall()
            // Outcome of the call
            when (messageCall.callState) {
                500 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                    tvCallState.setText(R.string.ms_send_call_busy_state)
                    tvContent.text =
                        TextHelper.fromHtml(
                            context.getString(
                                R.string.ms_send_call_busy,
                                getShowName(conversation!!.conversationKey!!)
                            )
                        )
                }
                501 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_outgoing_call)
                    tvCallState.text = resources.getString(R.string.ms_send_call_cancel)
                    tvContent.text = context.getString(R.string.ms_send_call_cancel_content)
                }
                502 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                    tvCallState.setText(R.string.ms_send_miss_call_state)
                    tvContent.text =
                        TextHelper.fromHtml(
                            context.getString(
                                R.string.ms_send_miss_call,
                                getShowName(conversation!!.conversationKey!!)
                            )
                        )
                }
                // This is the only state whose state line includes the call's duration, formatted
                // by Utils.convertTimeToDuration.
                503 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_outgoing_call)
                    tvCallState.text = if (isVideo) {
                        context.getString(
                            R.string.ms_send_call_state,
                            Utils.convertTimeToDuration(resources, messageCall.duration)
                        )
                    } else {
                        context.getString(
                            R.string.ms_send_call_state,
                            Utils.convertTimeToDuration(resources, messageCall.duration)
                        )
                    }
                    tvContent.text =
                        TextHelper.fromHtml(
                            context.getString(
                                R.string.ms_send_call,
                                getShowName(conversation!!.conversationKey!!)
                            )
                        )
                }
                504 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_outgoing_call)
                    tvCallState.text = resources.getString(R.string.ms_send_call_time_out)
                    // The content is cleared explicitly so a reused row does not keep the previous
                    // message's text.
                    tvContent.text = ""
                }
                505 -> {
                    icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                    tvCallState.setText(R.string.ms_send_call_busy_state)
                    tvContent.text =
                        TextHelper.fromHtml(
                            context.getString(
                                R.string.ms_send_call_reject,
                                getShowName(conversation!!.conversationKey!!)
                            )
                        )
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // The current message, which may be null, is passed to clickCallAgain. All other ids go to
        // the base handler.
        when (v!!.id) {
            R.id.tvCallAgain -> {
                clickListener?.clickCallAgain(message)
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun getViewContentMain(): View? {
        return viewContentBase
    }
}
