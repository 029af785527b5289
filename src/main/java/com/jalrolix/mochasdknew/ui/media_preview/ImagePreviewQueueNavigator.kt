/*
 * Gives the media session one queue entry per ExoPlayer timeline window through
 * TimelineQueueNavigator. Every window gets the same fixed description, with an empty URI and
 * empty description text.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

class ImagePreviewQueueNavigator(mediaSessionCompat: MediaSessionCompat) :
    TimelineQueueNavigator(mediaSessionCompat) {
    override fun getMediaDescription(
        player: Player,
        windowIndex: Int
    ): MediaDescriptionCompat {
        return MediaDescriptionCompat.Builder()
            .setMediaUri(Uri.parse(""))
            .setDescription("")
            .setTitle("Test")
            .build()
    }

}
