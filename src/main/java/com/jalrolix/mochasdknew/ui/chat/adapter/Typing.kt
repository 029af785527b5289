/*
 * Holds one process-wide mutable position, starting at 0 and shared by all callers.
 */
package com.jalrolix.mochasdknew.ui.chat.adapter

object Typing {
    var positionType: Int = 0
}
