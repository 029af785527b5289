/*
 * Runs at most one MediaRecorder at a time, and a non-null recorder is the only sign that a
 * recording is in progress. The button's click, the ticker and stopRecord all branch on that
 * field. startRecord sets recorder, recordFile and startTime together, only after the recorder has
 * started. stopRecord clears recorder first, so repeated stops from visibility changes and
 * detaching do nothing after the first.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.mochasdknew.R
import java.io.File
import java.util.Locale
import timber.log.Timber

/**
 * The voice-record panel of the chat (function 1). A tap on the round button starts recording to
 * a new file from FileUtils.createRecordFile; a second tap stops it and hands the file to
 * onRecorded as a FileMedia of type 6 whose duration is in milliseconds (SendAudioRecord rounds
 * it up to seconds). Recordings shorter than MIN_DURATION, and a recording cut off by hiding the
 * panel, are deleted and not sent. The RECORD_AUDIO permission is checked by ChatFragment first.
 */
class ViewRecord(context: Context, private val onRecorded: (FileMedia) -> Unit) : FrameLayout(context) {

    private val tvTime: AppCompatTextView
    private val btnRecord: View
    /**
     * Non-null exactly while a recording runs.
     */
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    /**
     * From elapsedRealtime, which does not jump when the wall clock is changed, so durations stay
     * correct.
     */
    private var startTime = 0L

    private val ticker = object : Runnable {
        override fun run() {
            // A tick that was already queued when recording stopped returns here without
            // reposting, which ends the loop.
            if (recorder == null) return
            showTime(SystemClock.elapsedRealtime() - startTime)
            // Each delay counts from when this run ran, so the label can lag slightly behind a
            // true one-second rhythm.
            postDelayed(this, 1000L)
        }
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.ms_chat_func_panel_bg))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        tvTime = AppCompatTextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.ms_chat_func_text))
        }
        column.addView(tvTime)
        val size = resources.getDimensionPixelSize(R.dimen.ms_size_record_button)
        btnRecord = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, R.color.ms_chat_record_idle))
            }
            setOnClickListener { if (recorder == null) startRecord() else stopRecord(true) }
        }
        column.addView(btnRecord, LinearLayout.LayoutParams(size, size).apply {
            topMargin = resources.getDimensionPixelSize(R.dimen.ms_padding_function_item)
        })
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        showTime(0)
    }

    private fun showTime(millis: Long) {
        // Whole seconds only: 75,400 ms gives 75 s and shows "01:15". Minutes are not capped, so
        // 6000 s shows "100:00".
        val seconds = millis / 1000
        tvTime.text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * If the background is not a GradientDrawable, the safe cast makes this do nothing.
     */
    private fun setButtonColor(colorRes: Int) {
        (btnRecord.background as? GradientDrawable)?.setColor(ContextCompat.getColor(context, colorRes))
    }

    private fun startRecord() {
        // When no file can be created, nothing is started and no state changes.
        val file = FileUtils.createRecordFile(context) ?: return
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs this order: source, format, encoder, output, prepare, start. Any
        // failure releases the recorder and deletes the empty file, leaving the fields untouched.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            Timber.e(e)
            mediaRecorder.release()
            file.delete()
            return
        }
        recorder = mediaRecorder
        recordFile = file
        startTime = SystemClock.elapsedRealtime()
        setButtonColor(R.color.ms_chat_record_active)
        showTime(0)
        post(ticker)
    }

    /** Stops the recording; with send, a long enough file goes to onRecorded, otherwise it is deleted. */
    private fun stopRecord(send: Boolean) {
        val mediaRecorder = recorder ?: return
        // Cleared before anything else, so a nested or later call returns at the line above.
        recorder = null
        removeCallbacks(ticker)
        // Measured before stop(), so the time that stop() takes is not counted.
        val duration = SystemClock.elapsedRealtime() - startTime
        var stopped = true
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when no data was captured.
            stopped = false
        }
        // Released whether or not stop() succeeded.
        mediaRecorder.release()
        setButtonColor(R.color.ms_chat_record_idle)
        showTime(0)
        val file = recordFile ?: return
        recordFile = null
        // Example: 900 ms is under MIN_DURATION and the file is deleted, while 1000 ms is sent.
        if (send && stopped && duration >= MIN_DURATION) {
            val media = FileMedia(file.absolutePath, file.name, 6)
            media.duration = duration
            onRecorded(media)
        } else {
            file.delete()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Any state other than VISIBLE cancels and deletes the recording, including a change on an
        // ancestor view.
        if (visibility != View.VISIBLE) stopRecord(false)
    }

    override fun onDetachedFromWindow() {
        // Stopped before super so the recorder is released while the view is still attached.
        stopRecord(false)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val MIN_DURATION = 1000L
    }
}
