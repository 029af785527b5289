/*
 * Wraps a SimpleExoPlayer behind the ExoPlayer interface and ties starting playback to holding
 * Android audio focus. A caller's setPlayWhenReady(true) goes to requestAudioFocus, which asks
 * AudioManager for focus and, only when granted, hands itself a synthetic AUDIOFOCUS_GAIN so that
 * one listener starts playback for both grants and system callbacks. It uses the AudioFocusRequest
 * API on Android O and later and the stream-type API before that. setPlayWhenReady(false),
 * release() and a permanent focus loss all go through abandonAudioFocus, which pauses before
 * giving focus up. The listener and shouldPlayWhenReady hold the shared state: a transient loss
 * saves whether the player meant to play, a later gain restores it, and ducking lowers volume to
 * 0.2 until a gain sets it back to 1.
 */
package com.jalrolix.mochasdknew.player

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

import androidx.media.AudioAttributesCompat

import com.google.android.exoplayer2.DeviceInfo
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlayerMessage
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AuxEffectInfo
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.PriorityTaskManager
import com.google.android.exoplayer2.util.Size
import com.google.android.exoplayer2.video.VideoFrameMetadataListener
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.video.spherical.CameraMotionListener

import timber.log.Timber

/**
 * Wraps an [ExoPlayer] and also manages audio focus.
 */
@Suppress(
    "TooManyFunctions",
    "MagicNumber",
    "ForbiddenComment",
    "NestedBlockDepth",
    "EmptyFunctionBlock",
)
/**
 * Only setPlayWhenReady and release() go through audio focus. Every other member, including
 * play(), pause() and stop(), forwards unchanged to player and leaves focus as it is.
 */
class AudioFocusWrapper(
    audioAttributes: AudioAttributesCompat,
    private val audioManager: AudioManager,
    private val player: SimpleExoPlayer
) : ExoPlayer {

    /**
     * Kept as the compat type so both API paths can use it: legacyStreamType feeds the pre-O
     * request and unwrap() feeds the O+ AudioFocusRequest; it is never passed to the wrapped
     * player.
     */
    private val audioAttributesCompat: AudioAttributesCompat = audioAttributes
    /**
     * Marks that playback should resume on the next AUDIOFOCUS_GAIN. requestAudioFocus sets it to
     * true just before the synthetic gain, and a transient loss sets it to the player's current
     * playWhenReady. Every gain clears it to false after use.
     */
    private var shouldPlayWhenReady: Boolean = false

    /**
     * Receives real focus changes from the system and, through requestAudioFocus, the synthetic
     * gain after a granted request; both kinds change the inner player directly. A focusChange
     * value not listed below matches no branch and changes nothing.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Example: while playing at volume 1, a CAN_DUCK loss drops volume to 0.2, and this
            // gain sees player.playWhenReady true and sets it back to 1. If the player is paused
            // and no transient loss was saved, both flags are false and the player is left
            // untouched.
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Audio focus was granted, either for our own request in `requestAudioFocus`
                // or because it was given back after a loss

                if (shouldPlayWhenReady || player.playWhenReady) {
                    // Assigned on the inner player rather than through this class's
                    // setPlayWhenReady, which would call requestAudioFocus again from inside the
                    // focus callback.
                    player.playWhenReady = true
                    // Undoes any ducking, and also overwrites a volume the caller set through
                    // setVolume.
                    player.volume = 1f
                }
                // Cleared on every gain, so a saved transient state resumes playback at most once.
                shouldPlayWhenReady = false
            }
            // abandonAudioFocus pauses and hands back the request, so a fresh
            // setPlayWhenReady(true) is needed to ask for focus again.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // We have lost audio focus for a "long" time, so we should stop file playback.

                abandonAudioFocus()
            }
            // Example: if the player is playing when the loss arrives, true is saved and the next
            // gain resumes it; if it was already paused, false is saved and the gain leaves it
            // paused.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // We have temporarily lost audio focus, but one day we'll get it back.
                // We should yield, so pause playing. Once we get focus again, continue playing
                // because we remember the `shouldPlayWhenReady` state.

                shouldPlayWhenReady = player.playWhenReady
                // Paused on the inner player so the focus request stays active; calling this
                // class's setPlayWhenReady(false) would abandon focus and lose the gain that
                // resumes playback.
                player.playWhenReady = false
            }
            // Nothing here restores the volume; only a later AUDIOFOCUS_GAIN with playback
            // intended sets it back to 1.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // We have temporarily lost audio focus, but may keep playing at a lower volume

                if (player.playWhenReady) {
                    // Applied only while playback is intended, so a paused player keeps its
                    // volume; 0.2 is a fifth of the player's 0 to 1 volume range.
                    player.volume = 0.2f
                }
            }
        }
    }

    /**
     * Attempts to request audio focus to allow playback
     * If the focus was granted - starts playback, if not - does nothing
     */
    private fun requestAudioFocus() {
        // Both branches ask for AUDIOFOCUS_GAIN and return an AudioManager result code. The O+
        // branch passes the cached AudioFocusRequest, while the older call is keyed by the
        // listener and the stream type derived from the attributes.
        val audioFocusRequestResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestAudioFocusOreo()
        } else {
            audioManager.requestAudioFocus(
                audioFocusListener,
                audioAttributesCompat.legacyStreamType,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED leaves playWhenReady as it was, so a
        // denied setPlayWhenReady(true) does not start playback.
        if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Set before the synthetic gain so the listener's check passes even when the player is
            // still paused; the listener clears it again at once.
            shouldPlayWhenReady = true
            // The system does not call the listener for a request granted immediately, so it is
            // called by hand; this keeps starting playback and resetting volume in one code path.
            audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        } else {
            // Nothing is retried, so playback starts only if the caller calls
            // setPlayWhenReady(true) again later.
            Timber.w("Playback not started: Audio focus request denied")
        }
    }

    /**
     * Abandons audio focus and stops playback
     */
    private fun abandonAudioFocus() {
        // Pausing comes before releasing focus, so the player is not left playing once focus is
        // handed back.
        player.playWhenReady = false
        // The O+ branch must abandon with the same AudioFocusRequest instance used to request
        // focus, which the lazy property supplies; the older branch matches the request by its
        // listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandonAudioFocusOreo()
        } else {
            audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * Built on the first O+ request or abandon and reused afterwards. This keeps
     * buildFocusRequest, which uses API 26 classes, from running on older versions, and lets
     * request and abandon share one object.
     */
    private val audioFocusRequest: AudioFocusRequest by lazy {
        buildFocusRequest()
    }

    /**
     * Returns the result code that requestAudioFocus compares with AUDIOFOCUS_REQUEST_GRANTED.
     */
    private fun requestAudioFocusOreo(): Int {
        return audioManager.requestAudioFocus(audioFocusRequest)
    }

    /**
     * Returns a result code that abandonAudioFocus discards.
     */
    private fun abandonAudioFocusOreo(): Int {
        return audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }

    /**
     * Uses the same gain type and listener as the older path, so both API levels react to focus
     * changes the same way; unwrap() gives the framework AudioAttributes held by the compat
     * object, which the builder needs.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun buildFocusRequest(): AudioFocusRequest {
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributesCompat.unwrap() as AudioAttributes)
            .setOnAudioFocusChangeListener(audioFocusListener)
            .build()
    }

    /* ----------------------------------------------------------------
    Most functions below only forward calls to the player.
    ---------------------------------------------------------------- */

    override fun addAnalyticsListener(listener: AnalyticsListener) { player.addAnalyticsListener(listener) }

    override fun addAudioOffloadListener(listener: ExoPlayer.AudioOffloadListener) { player.addAudioOffloadListener(listener) }

    /**
     * Listeners register on the inner player, so they see the playWhenReady and volume changes
     * made by the focus listener as well as those made by callers.
     */
    override fun addListener(listener: Player.Listener) { player.addListener(listener) }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) { player.addMediaItem(index, mediaItem) }

    override fun addMediaItem(mediaItem: MediaItem) { player.addMediaItem(mediaItem) }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) { player.addMediaItems(index, mediaItems) }

    override fun addMediaItems(mediaItems: List<MediaItem>) { player.addMediaItems(mediaItems) }

    override fun addMediaSource(index: Int, mediaSource: MediaSource) { player.addMediaSource(index, mediaSource) }

    override fun addMediaSource(mediaSource: MediaSource) { player.addMediaSource(mediaSource) }

    override fun addMediaSources(index: Int, mediaSources: List<MediaSource>) { player.addMediaSources(index, mediaSources) }

    override fun addMediaSources(mediaSources: List<MediaSource>) { player.addMediaSources(mediaSources) }

    override fun canAdvertiseSession(): Boolean { return player.canAdvertiseSession() }

    override fun clearAuxEffectInfo() { player.clearAuxEffectInfo() }

    override fun clearCameraMotionListener(listener: CameraMotionListener) { player.clearCameraMotionListener(listener) }

    override fun clearMediaItems() { player.clearMediaItems() }

    override fun clearVideoFrameMetadataListener(listener: VideoFrameMetadataListener) { player.clearVideoFrameMetadataListener(listener) }

    override fun clearVideoSurface() { player.clearVideoSurface() }

    override fun clearVideoSurface(surface: Surface?) { player.clearVideoSurface(surface) }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) { player.clearVideoSurfaceHolder(surfaceHolder) }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) { player.clearVideoSurfaceView(surfaceView) }

    override fun clearVideoTextureView(textureView: TextureView?) { player.clearVideoTextureView(textureView) }

    override fun createMessage(target: PlayerMessage.Target): PlayerMessage { return player.createMessage(target) }

    override fun decreaseDeviceVolume() { player.decreaseDeviceVolume() }

    override fun experimentalIsSleepingForOffload(): Boolean { return player.experimentalIsSleepingForOffload() }

    override fun experimentalSetOffloadSchedulingEnabled(offloadSchedulingEnabled: Boolean) { player.experimentalSetOffloadSchedulingEnabled(offloadSchedulingEnabled) }

    override fun getAnalyticsCollector(): AnalyticsCollector { return player.analyticsCollector }

    override fun getApplicationLooper(): Looper { return player.applicationLooper }

    /**
     * Returns the inner player's own ExoPlayer attributes, which are separate from the
     * AudioAttributesCompat given to this class for focus requests.
     */
    override fun getAudioAttributes(): com.google.android.exoplayer2.audio.AudioAttributes { return player.audioAttributes }

    /**
     * Component getters hand out the inner player's objects, so calls made through them skip this
     * wrapper and its focus handling; null is passed on unchanged.
     */
    override fun getAudioComponent(): ExoPlayer.AudioComponent? { return player.audioComponent }

    override fun getAudioDecoderCounters(): DecoderCounters? { return player.audioDecoderCounters }

    override fun getAudioFormat(): Format? { return player.audioFormat }

    override fun getAudioSessionId(): Int { return player.audioSessionId }

    override fun getAvailableCommands(): Player.Commands { return player.availableCommands }

    override fun getBufferedPercentage(): Int { return player.bufferedPercentage }

    override fun getBufferedPosition(): Long { return player.bufferedPosition }

    override fun getClock(): Clock { return player.clock }

    override fun getContentBufferedPosition(): Long { return player.contentBufferedPosition }

    override fun getContentDuration(): Long { return player.contentDuration }

    override fun getContentPosition(): Long { return player.contentPosition }

    override fun getCurrentAdGroupIndex(): Int { return player.currentAdGroupIndex }

    override fun getCurrentAdIndexInAdGroup(): Int { return player.currentAdIndexInAdGroup }

    override fun getCurrentCues(): CueGroup { return player.currentCues }

    override fun getCurrentLiveOffset(): Long { return player.currentLiveOffset }

    /**
     * Null is returned as is when the inner player has no manifest.
     */
    override fun getCurrentManifest(): Any? { return player.currentManifest }

    override fun getCurrentMediaItem(): MediaItem? { return player.currentMediaItem }

    override fun getCurrentMediaItemIndex(): Int { return player.currentMediaItemIndex }

    override fun getCurrentPeriodIndex(): Int { return player.currentPeriodIndex }

    override fun getCurrentPosition(): Long { return player.currentPosition }

    override fun getCurrentTimeline(): Timeline { return player.currentTimeline }

    override fun getCurrentTrackGroups(): TrackGroupArray { return player.currentTrackGroups }

    override fun getCurrentTrackSelections(): TrackSelectionArray { return player.currentTrackSelections }

    override fun getCurrentTracks(): Tracks { return player.currentTracks }

    override fun getCurrentWindowIndex(): Int { return player.currentWindowIndex }

    override fun getDeviceComponent(): ExoPlayer.DeviceComponent? { return player.deviceComponent }

    override fun getDeviceInfo(): DeviceInfo { return player.deviceInfo }

    override fun getDeviceVolume(): Int { return player.deviceVolume }

    /**
     * Device volume is separate from the player volume that the focus listener ducks and restores.
     */
    override fun setDeviceVolume(deviceVolume: Int) { player.deviceVolume = deviceVolume  }

    override fun getDuration(): Long { return player.duration }

    override fun getMaxSeekToPreviousPosition(): Long { return player.maxSeekToPreviousPosition }

    override fun getMediaItemAt(index: Int): MediaItem { return player.getMediaItemAt(index) }

    override fun getMediaItemCount(): Int { return player.mediaItemCount }

    override fun getMediaMetadata(): MediaMetadata { return player.mediaMetadata }

    override fun getNextMediaItemIndex(): Int { return player.nextMediaItemIndex }

    override fun getNextWindowIndex(): Int { return player.nextWindowIndex }

    override fun getPauseAtEndOfMediaItems(): Boolean { return player.pauseAtEndOfMediaItems }

    override fun setPauseAtEndOfMediaItems(pauseAtEndOfMediaItems: Boolean) { player.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems }

    /**
     * Reads the inner player's flag, so after a denied focus request it still shows the earlier
     * value, and during a transient loss it reads false while shouldPlayWhenReady holds the intent
     * to play.
     */
    override fun getPlayWhenReady(): Boolean { return player.playWhenReady }

    override fun getPlaybackLooper(): Looper { return player.playbackLooper }

    override fun getPlaybackParameters(): PlaybackParameters { return player.playbackParameters }

    override fun getPlaybackState(): Int { return player.playbackState }

    override fun getPlaybackSuppressionReason(): Int { return player.playbackSuppressionReason }

    override fun getPlayerError(): ExoPlaybackException? { return player.playerError }

    override fun getPlaylistMetadata(): MediaMetadata { return player.playlistMetadata }

    override fun setPlaylistMetadata(playlistMetadata: MediaMetadata) { player.playlistMetadata = playlistMetadata }

    override fun getPreviousMediaItemIndex(): Int { return player.previousMediaItemIndex }

    override fun getPreviousWindowIndex(): Int { return player.previousWindowIndex }

    /**
     * The index must be below getRendererCount(); it is passed to the inner player unchecked.
     */
    override fun getRenderer(index: Int): Renderer { return player.getRenderer(index) }

    override fun getRendererCount(): Int { return player.rendererCount }

    override fun getRendererType(index: Int): Int { return player.getRendererType(index) }

    override fun getRepeatMode(): Int { return player.repeatMode }

    override fun setRepeatMode(repeatMode: Int) { player.repeatMode = repeatMode }

    override fun getSeekBackIncrement(): Long { return player.seekBackIncrement }

    override fun getSeekForwardIncrement(): Long { return player.seekForwardIncrement }

    override fun getSeekParameters(): SeekParameters { return player.seekParameters }

    override fun setSeekParameters(seekParameters: SeekParameters?) { player.setSeekParameters(seekParameters) }

    override fun getShuffleModeEnabled(): Boolean { return player.shuffleModeEnabled }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) { player.shuffleModeEnabled = shuffleModeEnabled }

    override fun getSkipSilenceEnabled(): Boolean { return player.skipSilenceEnabled }

    override fun setSkipSilenceEnabled(skipSilenceEnabled: Boolean) { player.skipSilenceEnabled = skipSilenceEnabled }

    override fun getSurfaceSize(): Size { return player.surfaceSize }

    override fun getTextComponent(): ExoPlayer.TextComponent? { return player.textComponent }

    override fun getTotalBufferedDuration(): Long { return player.totalBufferedDuration }

    override fun getTrackSelectionParameters(): TrackSelectionParameters { return player.trackSelectionParameters }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) { player.trackSelectionParameters = parameters }

    override fun getTrackSelector(): TrackSelector? { return player.trackSelector }

    override fun getVideoChangeFrameRateStrategy(): Int { return player.videoChangeFrameRateStrategy }

    override fun setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy: Int) { player.videoChangeFrameRateStrategy = videoChangeFrameRateStrategy }

    override fun getVideoComponent(): ExoPlayer.VideoComponent? { return player.videoComponent }

    override fun getVideoDecoderCounters(): DecoderCounters? { return player.videoDecoderCounters }

    override fun getVideoFormat(): Format? { return player.videoFormat }

    override fun getVideoScalingMode(): Int { return player.videoScalingMode }

    override fun setVideoScalingMode(videoScalingMode: Int) { player.videoScalingMode = videoScalingMode }

    override fun getVideoSize(): VideoSize { return player.videoSize }

    /**
     * Reports 0.2 while a ducking loss is in effect, not the value last set by the caller.
     */
    override fun getVolume(): Float { return player.volume }

    /**
     * A value set here lasts only until the next AUDIOFOCUS_GAIN with playback intended, which
     * resets the volume to 1.
     */
    override fun setVolume(volume: Float) { player.volume = volume }

    override fun hasNext(): Boolean { return player.hasNext() }

    override fun hasNextMediaItem(): Boolean { return player.hasNextMediaItem() }

    override fun hasNextWindow(): Boolean { return player.hasNextWindow() }

    override fun hasPrevious(): Boolean { return player.hasPrevious() }

    override fun hasPreviousMediaItem(): Boolean { return player.hasPreviousMediaItem() }

    override fun hasPreviousWindow(): Boolean { return player.hasPreviousWindow() }

    override fun increaseDeviceVolume() { player.increaseDeviceVolume() }

    override fun isCommandAvailable(command: Int): Boolean { return player.isCommandAvailable(command) }

    override fun isCurrentMediaItemDynamic(): Boolean { return player.isCurrentMediaItemDynamic }

    override fun isCurrentMediaItemLive(): Boolean { return player.isCurrentMediaItemLive }

    override fun isCurrentMediaItemSeekable(): Boolean { return player.isCurrentMediaItemSeekable }

    override fun isCurrentWindowDynamic(): Boolean { return player.isCurrentWindowDynamic }

    override fun isCurrentWindowLive(): Boolean { return player.isCurrentWindowLive }

    override fun isCurrentWindowSeekable(): Boolean { return player.isCurrentWindowSeekable }

    override fun isDeviceMuted(): Boolean { return player.isDeviceMuted }

    override fun setDeviceMuted(deviceMuted: Boolean) { player.isDeviceMuted = deviceMuted }

    override fun isLoading(): Boolean { return player.isLoading }

    override fun isPlaying(): Boolean { return player.isPlaying }

    override fun isPlayingAd(): Boolean { return player.isPlayingAd }

    override fun isTunnelingEnabled(): Boolean { return player.isTunnelingEnabled }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) { player.moveMediaItem(currentIndex, newIndex) }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) { player.moveMediaItems(fromIndex, toIndex, newIndex) }

    override fun next() { player.next() }

    override fun pause() { player.pause() }

    /**
     * Starting through play() sets the inner player's playWhenReady, so a later focus gain sees it
     * as intended playback and resets the volume to 1.
     */
    override fun play() { player.play() }

    override fun prepare() { player.prepare() }

    override fun prepare(mediaSource: MediaSource) { player.prepare(mediaSource) }

    override fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) { player.prepare(mediaSource, resetPosition, resetState) }

    override fun previous() { player.previous() }

    /**
     * Focus is abandoned first, so no later focus callback reaches the released player.
     */
    override fun release() { abandonAudioFocus(); player.release() }

    override fun removeAnalyticsListener(listener: AnalyticsListener) { player.removeAnalyticsListener(listener) }

    override fun removeAudioOffloadListener(listener: ExoPlayer.AudioOffloadListener) { player.removeAudioOffloadListener(listener) }

    override fun removeListener(listener: Player.Listener) { player.removeListener(listener) }

    override fun removeMediaItem(index: Int) { player.removeMediaItem(index) }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) { player.removeMediaItems(fromIndex, toIndex) }

    /**
     * Not part of the interface: calls prepare() on the inner player with its current items and
     * leaves playWhenReady and the focus request unchanged.
     */
    fun retry() { player.prepare() }

    override fun seekBack() { player.seekBack() }

    override fun seekForward() { player.seekForward() }

    override fun seekTo(positionMs: Long) { player.seekTo(positionMs) }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) { player.seekTo(mediaItemIndex, positionMs) }

    override fun seekToDefaultPosition() { player.seekToDefaultPosition() }

    override fun seekToDefaultPosition(mediaItemIndex: Int) { player.seekToDefaultPosition(mediaItemIndex) }

    override fun seekToNext() { player.seekToNext() }

    override fun seekToNextMediaItem() { player.seekToNextMediaItem() }

    override fun seekToNextWindow() { player.seekToNextWindow() }

    override fun seekToPrevious() { player.seekToPrevious() }

    override fun seekToPreviousMediaItem() { player.seekToPreviousMediaItem() }

    override fun seekToPreviousWindow() { player.seekToPreviousWindow() }

    /**
     * handleAudioFocus is passed through as given, so any focus handling it turns on in the inner
     * player runs apart from this class's own focus request.
     */
    override fun setAudioAttributes(audioAttributes: com.google.android.exoplayer2.audio.AudioAttributes, handleAudioFocus: Boolean) { player.setAudioAttributes(audioAttributes, handleAudioFocus) }

    override fun setAudioSessionId(audioSessionId: Int) { player.setAudioSessionId(audioSessionId) }

    override fun setAuxEffectInfo(auxEffectInfo: AuxEffectInfo) { player.setAuxEffectInfo(auxEffectInfo) }

    override fun setCameraMotionListener(listener: CameraMotionListener) { player.setCameraMotionListener(listener) }

    override fun setForegroundMode(foregroundMode: Boolean) { player.setForegroundMode(foregroundMode) }

    override fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) { player.setHandleAudioBecomingNoisy(handleAudioBecomingNoisy) }

    /**
     * Not part of the interface: maps true to C.WAKE_MODE_LOCAL and false to C.WAKE_MODE_NONE. It
     * shares one setting with setWakeMode, so whichever call runs last wins.
     */
    fun setHandleWakeLock(handleWakeLock: Boolean) { player.setWakeMode(if (handleWakeLock) C.WAKE_MODE_LOCAL else C.WAKE_MODE_NONE) }

    override fun setMediaItem(mediaItem: MediaItem) { player.setMediaItem(mediaItem) }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) { player.setMediaItem(mediaItem, startPositionMs) }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) { player.setMediaItem(mediaItem, resetPosition) }

    override fun setMediaItems(mediaItems: List<MediaItem>) { player.setMediaItems(mediaItems) }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) { player.setMediaItems(mediaItems, resetPosition) }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) { player.setMediaItems(mediaItems, startIndex, startPositionMs) }

    override fun setMediaSource(mediaSource: MediaSource) { player.setMediaSource(mediaSource) }

    override fun setMediaSource(mediaSource: MediaSource, resetPosition: Boolean) { player.setMediaSource(mediaSource, resetPosition) }

    override fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long) { player.setMediaSource(mediaSource, startPositionMs) }

    override fun setMediaSources(mediaSources: List<MediaSource>) { player.setMediaSources(mediaSources) }

    override fun setMediaSources(mediaSources: List<MediaSource>, resetPosition: Boolean) { player.setMediaSources(mediaSources, resetPosition) }

    override fun setMediaSources(mediaSources: List<MediaSource>, startWindowIndex: Int, startPositionMs: Long) { player.setMediaSources(mediaSources, startWindowIndex, startPositionMs) }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) { player.playbackParameters = playbackParameters }

    override fun setPlaybackSpeed(speed: Float) { player.setPlaybackSpeed(speed) }

    /**
     * The given value is never written to the player here: true becomes a focus request that sets
     * playWhenReady only if granted, and false pauses and abandons focus. Example:
     * setPlayWhenReady(true) while focus is denied logs a warning and leaves the player paused.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) requestAudioFocus() else abandonAudioFocus()
    }

    override fun setPreferredAudioDevice(audioDeviceInfo: AudioDeviceInfo?) { player.setPreferredAudioDevice(audioDeviceInfo) }

    override fun setPriorityTaskManager(priorityTaskManager: PriorityTaskManager?) { player.setPriorityTaskManager(priorityTaskManager) }

    override fun setShuffleOrder(shuffleOrder: ShuffleOrder) { player.setShuffleOrder(shuffleOrder) }

    override fun setVideoFrameMetadataListener(listener: VideoFrameMetadataListener) { player.setVideoFrameMetadataListener(listener) }

    override fun setVideoSurface(surface: Surface?) { player.setVideoSurface(surface) }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) { player.setVideoSurfaceHolder(surfaceHolder) }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) { player.setVideoSurfaceView(surfaceView) }

    override fun setVideoTextureView(textureView: TextureView?) { player.setVideoTextureView(textureView) }

    override fun setWakeMode(wakeMode: Int) { player.setWakeMode(wakeMode) }

    /**
     * Focus stays requested after stopping, so a later focus gain can still change playWhenReady
     * and volume on the stopped player.
     */
    override fun stop() { player.stop() }

    /**
     * Not part of the interface: stop() runs first, then clearMediaItems() only when reset is
     * true, so passing false is the same as stop().
     */
    fun stop(reset: Boolean) { player.stop(); if (reset) player.clearMediaItems() }

    override fun setVideoEffects(videoEffects: List<com.google.android.exoplayer2.util.Effect>) { player.setVideoEffects(videoEffects) }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) { player.replaceMediaItem(index, mediaItem) }

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: List<MediaItem>) { player.replaceMediaItems(fromIndex, toIndex, mediaItems) }

    /**
     * The overloads that take flags pass them on unchanged, while the flag-less overloads above
     * call the inner player's flag-less methods.
     */
    override fun setDeviceVolume(volume: Int, flags: Int) { player.setDeviceVolume(volume, flags) }

    override fun increaseDeviceVolume(flags: Int) { player.increaseDeviceVolume(flags) }

    override fun decreaseDeviceVolume(flags: Int) { player.decreaseDeviceVolume(flags) }

    override fun setDeviceMuted(muted: Boolean, flags: Int) { player.setDeviceMuted(muted, flags) }
}
