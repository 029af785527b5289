package com.jalrolix.mochasdknew.listener

/**
 * A media page dragged vertically: the offset of the drag, and the drag that closes the screen.
 */
interface SlideListener {
    fun onSlide(offset: Float)
    fun onDismiss()
}
