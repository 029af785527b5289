/*
 * Draws a received call entry in a chat. It sets the call-state icon, a short state line and a
 * content line according to Message.callState. It also handles taps on the "call again" text by
 * passing the message to the click listener. The shared receive behaviour comes from
 * BaseReceiveViewHolder. This holder supplies the content view through getViewContentMain.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.contact.TextHelper
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils

class ReceiveCallViewHolder(view: View) : BaseReceiveViewHolder(view) {
    private val icCallState = view.findViewById<AppCompatImageView>(R.id.icCallState)
    private val tvCallState: AppCompatTextView = view.findViewById(R.id.tvCallState)
    private val tvContent: AppCompatTextView = view.findViewById(R.id.tvContent)
    private val tvCallAgain: AppCompatTextView = view.findViewById(R.id.tvCallAgain)
    private val viewMain: View = view.findViewById(R.id.viewContent)

    /**
     * The call-again listener is registered before the base init() runs. The text sizes are then
     * taken from settingHandler: the content and call-again text use the font setting plus 15 sp,
     * and the state line uses the setting plus 12 sp.
     */
    init {
        tvCallAgain.setOnClickListener(this)
        init()
        tvContent.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (settingHandler.fontSize + 15).toFloat()
        )
        tvCallState.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (settingHandler.fontSize + 12).toFloat()
        )
        tvCallAgain.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (settingHandler.fontSize + 15).toFloat()
        )
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        // The base binding runs first. The when below then reads message and ownerName.
        super.bindObject(data)
        // Only 500, 502 to 505 are handled. States 500, 502 and 504 show the same missed-call
        // text. State 503 shows the duration through convertTimeToDuration. Any other value leaves
        // the icon and texts as they were.
        when (message.callState) {
            500 -> {
                icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                tvCallState.text = context.getString(R.string.ms_receive_miss_call_state)
                tvContent.text = TextHelper.fromHtml(
                    context.getString(
                        R.string.ms_receive_miss_call,
                        ownerName
                    )
                )
            }
            502, 504 -> {
                icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                tvCallState.text = context.getString(R.string.ms_receive_miss_call_state)
                tvContent.text = TextHelper.fromHtml(
                    context.getString(
                        R.string.ms_receive_miss_call,
                        ownerName
                    )
                )
            }
            503 -> {
                icCallState.setImageResource(R.drawable.ms_ic_incoming_call)
                tvCallState.text = context.getString(
                    R.string.ms_send_call_state,
                    Utils.convertTimeToDuration(resources, message.duration)
                )
                tvContent.text = TextHelper.fromHtml(
                    context.getString(
                        R.string.ms_receive_call,
                        ownerName
                    )
                )
            }
            505 -> {
                icCallState.setImageResource(R.drawable.ms_ic_miss_call)
                tvCallState.text = context.getString(R.string.ms_send_call_busy_state)
                tvContent.text = context.getString(R.string.ms_receive_reject_call)
            }
        }
    }

    /**
     * v is asserted non-null, so a null view throws. Any view other than tvCallAgain falls through
     * to the base click handling.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.tvCallAgain) {
            clickListener?.clickCallAgain(message)
        } else {
            super.onClick(v)
        }
    }

    /**
     * Returns the viewContent layout as this holder's main content view.
     */
    override fun getViewContentMain(): View {
        return viewMain
    }
}
