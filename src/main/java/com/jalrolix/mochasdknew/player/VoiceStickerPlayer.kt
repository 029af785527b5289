/*
 * Plays a sticker's voice clip through one MediaPlayer that is reused for every clip.
 * playVoiceSticker looks the sticker up through a StickerManager callback and builds the clip's
 * path under that collection's sticker folder. playVoiceFromSdcard then resets the player, sets
 * the source and the notification stream, and prepares it. Because this object is registered as
 * the prepared listener, playback starts in onPrepared.
 */
package com.jalrolix.mochasdknew.player

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener

import com.jalrolix.core.utils.FileUtils
import com.jalrolix.mochasdknew.sticker.StickerManager

class VoiceStickerPlayer(context: Context) : OnPreparedListener, OnCompletionListener,
        OnErrorListener {
    var mMediaPlayer: MediaPlayer?
    var mContext: Context? = null

    init {
        this.mContext = context
        mMediaPlayer = MediaPlayer()
        mMediaPlayer!!.setOnPreparedListener(this)
        mMediaPlayer!!.setOnCompletionListener(this)
        mMediaPlayer!!.setOnErrorListener(this)
    }

    fun playVoiceSticker(collectionId: Long, stickerId: Long) {
        StickerManager.getInstance().getStickerById(collectionId, stickerId) { it ->
            it?.let { sticker ->
                val path: String = FileUtils.getStickerFolder(mContext!!, collectionId) + "/" + sticker.voicePath
                if (!path.isNullOrEmpty()) {
                    playVoiceFromSdcard(path)
                }
            }
        }
    }


    private fun playVoiceFromSdcard(path: String) {
        try {
            mMediaPlayer?.let {
                // reset returns the player to the idle state, so a new data source can be set even
                // while the previous clip is playing or finished.
                it.reset()
                it.setDataSource(path)
                it.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                // prepare is synchronous and blocks the calling thread. Any exception from these
                // steps stays inside this method, and the caller gets no signal.
                it.prepare()
            }
        } catch (e: Exception) {
            "playVoiceFromSdcard: " + e.message
        }
    }

    fun stopVoice() {
        try {
            // stop throws IllegalStateException when nothing is prepared; the catch swallows it.
            mMediaPlayer?.stop()
        } catch (e: Exception) {
            "stopVoice: " + e.message
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
    }

    override fun onPrepared(mp: MediaPlayer?) {
        mMediaPlayer?.start()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        "onError: " + what + "  - " + extra
        // Returning false makes MediaPlayer also call onCompletion after the error.
        return false
    }
}
