package com.jalrolix.mochasdknew.common

/**
 * Told by MediaPlayerHandler when the voice message being played ends or fails.
 */
open class MediaListener {
    open fun onCompleted() {}

    open fun onError() {}
}
