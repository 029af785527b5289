/*
 * Shows a received voice message with a play/pause button, a remaining-time label and a circular
 * progress indicator that is visible while the message is loading. A tap on the play icon is
 * passed to icPlayClick with the adapter position, so playback is run by whoever sets that
 * callback. The owner then calls updatePlayState, updateTime or updateProgress to refresh the icon
 * and the time label. bindObject lets the base class bind first, then sets the time text and
 * progress and finally the resend icon.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.widget.CircleProgressBar

open class ReceiveRecordViewHolder(view: View) : BaseReceiveViewHolder(view) {
    private val viewContent: View = view.findViewById(R.id.viewContent)
    private val icPlay: AppCompatImageView = view.findViewById(R.id.icPlayAudio)
    private val tvDuration: AppCompatTextView = view.findViewById(R.id.tvDuration)
    private val circleProgressBar = view.findViewById<CircleProgressBar>(R.id.progressBar)

    /**
     * Holds the last value given to updateTime; nothing in this class reads it back.
     */
    var timePlayed = 0L
    var icPlayClick: ((position: Int) -> Unit)? = null

    override fun getViewContentMain(): View = viewContent

    init {
        icPlay.setOnClickListener {
            icPlayClick?.invoke(adapterPosition)
        }
        icResend = view.findViewById(R.id.icResend)
        // The resend tap goes to this holder's own onClick.
        icResend?.setOnClickListener(this)
        init()
    }

    override fun init() {
        super.init()
        // The text size is a 15dip base plus the user's fontSize offset, so a fontSize of 2 gives
        // 17dip.
        tvDuration?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (15 + settingHandler.fontSize).toFloat())
    }

    override fun bindObject(adapter: DataMessageAdapter<Any>) {
        super.bindObject(adapter)
        val message = message
        if (message != null) {
            // This text is replaced at once by updateProgress below, so the label ends up showing
            // duration minus widthImage.
            tvDuration.text = CoreUtils.getTimeStringSecond(message.duration)
            // Passing false redraws the current progress without animating it on rebind.
            bindProgress(false)
        }
        updateProgress()
        bindResendIcon()
    }

    fun updateProgress() {
        tvDuration.text = CoreUtils.getTimeStringSecond(message!!.duration - message!!.widthImage.toLong())
    }

    fun updatePlayState() {
        // A null message, like a message that is not playing, shows the play icon.
        if (message != null && message!!.isPlaying) {
            icPlay.setImageResource(R.drawable.ms_ic_audio_pause)
        } else {
            icPlay.setImageResource(R.drawable.ms_ic_audio_play)
        }
    }

    fun updateTime(playedTime: Long) {
        timePlayed = playedTime
        // The label counts down: a duration of 30 and a playedTime of 12 pass 18 to the formatter.
        tvDuration.text = CoreUtils.getTimeStringSecond(message!!.duration - playedTime)
    }

    override fun bindProgress(animation: Boolean) {
        // The local copy lets the nullable property be smart-cast; a null message leaves the bar
        // unchanged.
        val message = this.message
        if (message != null) {
            if (message.isLoading) {
                circleProgressBar.visibility = View.VISIBLE
                circleProgressBar.setProgressWithAnimation(message.progress, animation)
            } else {
                circleProgressBar.visibility = View.GONE
            }
        }
    }
}
