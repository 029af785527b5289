/*
 * Shows a system notice row in a chat: the text comes from Utils.getContentMessageNotify, and
 * Message.callState selects an icon and background. The text size is set once, when the holder is
 * built, from the font setting. Each bind then sets the padding, icon visibility and text colour
 * together, based on whether an icon was chosen.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.setTextColorCompat

class NotificationViewHolder(view: View) : BaseViewHolder<DataMessageAdapter<Any>>(view) {
    private val tvContent: AppCompatTextView = view.findViewById(R.id.tvContent)
    private val ic: AppCompatImageView = view.findViewById(R.id.ic)
    private val layoutContent: LinearLayoutCompat = view.findViewById(R.id.layout_content)

    /**
     * Text size is the stored font setting plus 15, in sp. For example, a setting of 2 gives 17sp.
     * It is read only at construction, so a setting change affects only holders created
     * afterwards.
     */
    init {
        tvContent.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (SettingHandler.getInstance(context).fontSize + 15).toFloat()
        )
    }

    override fun bindObject(data: DataMessageAdapter<Any>) {
        // Zero means no icon. It selects the borderless, icon-free styling below.
        var resIc = 0
        data?.data?.let {
            it as Message
            tvContent.text = Utils.getContentMessageNotify(context, it)
            // Several callState values share one icon, such as 0, 4, 11, 13, 14 and 20, or 7 and
            // 21. Any value not listed gets the generic information icon.
            when (it.callState) {
                0, 4, 11, 13, 14, 20 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_add_member
                }
                2 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_msg_group_leave
                }
                3 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_rename
                }
                5 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_kick
                }
                7, 21 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_remove_admin
                }
                8 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_change_avatar
                }
                9 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_private
                }
                10 -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_notify_group_public
                }
                // State 19 is the only case with a transparent background and no icon, so it is
                // drawn as plain text.
                19 -> {
                    layoutContent.setBackgroundResource(android.R.color.transparent)
                    resIc = 0
                }
                else -> {
                    layoutContent.setBackgroundResource(R.drawable.ms_bg_notification_message_item)
                    resIc = R.drawable.ms_ic_information_menu
                }
            }
            // With an icon, the padding comes from ms_padding_content_message and the text uses
            // the message colour. Without one, the padding is removed and a secondary text colour
            // is used. Both branches set every property, so a recycled row does not keep the
            // previous styling.
            if(resIc != 0) {
                val padding = AndroidUtils.convertDpToPx(R.dimen.ms_padding_content_message, context)
                layoutContent.setPadding(padding, padding, padding, padding)
                ic.visibility = View.VISIBLE
                ic.setImageResource(resIc)
                tvContent.setTextColorCompat(R.color.ms_color_text_send_message)
            } else {
                layoutContent.setPadding(0, 0, 0, 0)
                tvContent.setTextColorCompat(R.color.ms_text2)
                ic.visibility = View.GONE
            }
        }
    }
}
