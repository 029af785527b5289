/*
 * Row for a sent voice recording, showing a play or pause icon and the time left to play. A tap on
 * the icon is reported through a callback with the row's adapter position. The playing state and
 * progress come from the message, and the public update methods redraw them from it without a full
 * rebind.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter

open class SendRecordAudioViewHolder(view: View) : BaseSendViewHolder(view) {

    val viewContent: View = view.findViewById(R.id.viewContent)
    private val icPlay: AppCompatImageView = view.findViewById(R.id.icPlayAudio)
    private val tvDuration: AppCompatTextView = view.findViewById(R.id.tvDuration)
    /**
     * Set by whoever owns the holder; while it is null, tapping the icon does nothing.
     */
    var icPlayClick: ((Int) -> Unit)? = null

    init {
        icPlay.setOnClickListener {
            icPlayClick?.invoke(adapterPosition)
        }
        init()
    }

    override fun init() {
        super.init()
        tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 15).toFloat())
    }


    override fun changePositionType() {
        setPadding()
        // Bubble position in a run of messages: 0 alone, 1 start, 2 between, 3 end
        when (message?.positionType) {
            0 -> {
                hideTextTime()
                viewContent.setBackgroundResource(R.drawable.ms_bg_send_text_message_alone)
            }
            1 -> {
                hideTextTime()
                viewContent.setBackgroundResource(R.drawable.ms_bg_send_text_message_start)

            }
            2 -> {
                hideTextTime()
                viewContent.setBackgroundResource(R.drawable.ms_bg_send_text_messsage_between)
            }
            3 -> {
                hideTextTime()
                viewContent.setBackgroundResource(R.drawable.ms_bg_send_text_message_end)
            }
            else -> {
                // Any other value, including a null message, keeps the time text visible and uses
                // the single-bubble background.
                viewContent.setBackgroundResource(R.drawable.ms_bg_send_text_message_alone)
            }
        }
    }

    override fun getViewContentMain(): View {
        return viewContent
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        // When message is null, the previous duration, icon and progress stay on screen.
        message?.let {
            tvDuration.text = CoreUtils.getTimeStringSecond(it.duration)
            updatePlayState()
            updateProgress()
        }
    }

    fun updatePlayState() {
        if (message?.isPlaying == true) {
            icPlay.setImageResource(R.drawable.ms_ic_audio_pause)
        } else {
            icPlay.setImageResource(R.drawable.ms_ic_audio_play)
        }
    }

    fun updateTime(position: Long) {
        // Shows the time left, so a duration of 30 at position 12 formats 18. This needs a
        // non-null message.
        tvDuration.text = CoreUtils.getTimeStringSecond(message!!.duration - position)
    }

    fun updateProgress() {
        // Same subtraction as updateTime, but the position is read from the message's widthImage,
        // so a rebind shows the stored progress.
        tvDuration.text = CoreUtils.getTimeStringSecond(message!!.duration - message!!.widthImage)
    }
}
