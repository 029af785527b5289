package com.jalrolix.mochasdknew.player

/**
 * Where a video starts: the position to seek to and whether it plays at once.
 */
data class PlayerState(
    var position: Long = 0L,
    var playWhenReady: Boolean = true
)
