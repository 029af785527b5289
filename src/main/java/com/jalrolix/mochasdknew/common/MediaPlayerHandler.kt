/*
 * Plays one audio source at a time through a single lazily created MediaPlayer, shared
 * process-wide through getInstance. The class registers itself as the player's completion,
 * buffering, error and prepared listener and forwards completion and error to every added
 * MediaListener. playSource loads and starts a source synchronously, and pauseOrPlay toggles
 * playback.
 */
package com.jalrolix.mochasdknew.common

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

class MediaPlayerHandler private constructor(context: Context) : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener {

    private val listMediaListener: ArrayList<MediaListener> by lazy { ArrayList<MediaListener>() }

    private var currentUrlSource: String? = null

    private var isPlaying = false

    /**
     * Built on first access; the audio attributes and listeners are set before any data source,
     * since attributes must be set before prepare.
     */
    private val mediaPlayer by lazy {
        MediaPlayer().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA).build()
                )
            else
                @Suppress("DEPRECATION")
                setAudioStreamType(AudioManager.STREAM_MUSIC)

            setOnCompletionListener(this@MediaPlayerHandler)
            setOnBufferingUpdateListener(this@MediaPlayerHandler)
            setOnErrorListener(this@MediaPlayerHandler)
            setOnPreparedListener(this@MediaPlayerHandler)
        }
    }

    fun addListener(mediaListener: MediaListener) {
        if (!listMediaListener.contains(mediaListener)) listMediaListener.add(mediaListener)
    }

    fun removeListener(mediaListener: MediaListener) {
        listMediaListener.remove(mediaListener)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        listMediaListener.forEach { listener -> listener.onCompleted() }
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        listMediaListener.forEach { listener -> listener.onError() }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
    }

    override fun onPrepared(mp: MediaPlayer?) {
        //nothing
    }

    fun release() {

    }

    fun playSource(urlSource: String?) {
        if (urlSource == null) return
        // setDataSource is valid only in the Idle state, so a player that has already loaded a
        // source is reset first; on the first call the new player is already Idle.
        if (currentUrlSource != null) mediaPlayer.reset()
        currentUrlSource = urlSource
        mediaPlayer.setDataSource(urlSource)
        // prepare blocks the calling thread until the source is ready, so a remote URL stalls the
        // caller.
        mediaPlayer.prepare()
        mediaPlayer.start()
    }

    fun pauseOrPlay() {
        mediaPlayer?.apply {
            // checks the player's own playing state
            if (isPlaying) {
                pause()
                this@MediaPlayerHandler.isPlaying = false
            } else {
                start()
                this@MediaPlayerHandler.isPlaying = true
            }
        }
    }

    fun getCurrentPosition(): Int {
        return mediaPlayer?.currentPosition ?: -1
    }

    companion object {
        @Volatile
        private var instance: MediaPlayerHandler? = null

        /**
         * Every call takes the lock; later calls ignore their context and return the first
         * instance.
         */
        fun getInstance(context: Context) = synchronized(this) {
            instance ?: MediaPlayerHandler(context).also { instance = it }
        }
    }
}
