/*
 * Plays remote or local media through one ExoPlayer built with music/media audio attributes and
 * passed to AudioFocusWrapper, restoring the play-when-ready flag and position held in PlayerState
 * each time a new item is loaded. The holder keeps its own isPlaying flag, which the String
 * overload of playVideo and switchState update and the other controls leave alone. Callers attach
 * listeners and a PlayerView, toggle playback, and call release when the player is no longer
 * needed.
 */
package com.jalrolix.mochasdknew.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri

import androidx.media.AudioAttributesCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

class ExoPLayerHolder(private val context: Context, private val playerState: PlayerState) {
    lateinit var exoPlayer: ExoPlayer
    var currentUrl: String? = null
    var isPlaying: Boolean = false

    init {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val playbackAttributes = AudioAttributesCompat.Builder()
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .build()
        exoPlayer = AudioFocusWrapper(playbackAttributes, audioManager, SimpleExoPlayer.Builder(context).build())
    }

    fun playVideo(url: String) {
        currentUrl = url
        val mediaItem = MediaItem.Builder()
                .setUri(url)
                .build()

        exoPlayer.apply {
            setMediaItem(mediaItem)
            prepare()
            play()
            // This runs after play(), so a saved playWhenReady of false leaves the item prepared
            // but paused.
            playWhenReady = playerState.playWhenReady
            // The holder's flag is set to the same value so that a later switchState toggles from
            // the real starting point.
            this@ExoPLayerHolder.isPlaying = playerState.playWhenReady
            seekTo(playerState.position)
        }
    }

    /**
     * Unlike the String overload, this one leaves currentUrl and isPlaying as they were.
     */
    fun playVideo(uri: Uri) {
        exoPlayer.apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            play()
            playWhenReady = playerState.playWhenReady
            seekTo(playerState.position)
        }
    }

    /**
     * Only stops playback; the player stays allocated and can load another item.
     */
    fun reset() {
        currentUrl = null
        exoPlayer.stop()
    }

    fun release() {
        currentUrl = null
        exoPlayer.stop()
        exoPlayer.release()
    }

    fun addPlayerListener(listner: Player.Listener) {
        exoPlayer.addListener(listner)
    }

    fun bindPlayer(playerView: PlayerView?) {
        playerView?.player = exoPlayer
    }

    fun changePlayState(isPlaying: Boolean) {
        if (isPlaying) exoPlayer.play() else exoPlayer.pause()
    }

    /**
     * Content position in milliseconds, or 0 when the player field is not yet set.
     */
    val position: Long
        get() {
            return if (!this::exoPlayer.isInitialized) 0 else exoPlayer.contentPosition
        }

    fun seekTo(position: Long) {
        exoPlayer.seekTo(position)
    }

    /**
     * Toggles from the holder's isPlaying flag, not from the player's own state; changePlayState
     * does not update that flag.
     */
    fun switchState() {
        if (isPlaying) exoPlayer.pause() else exoPlayer.play()
        isPlaying = !isPlaying
    }
}
