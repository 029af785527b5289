package com.jalrolix.mochasdknew.listener

/**
 * Lets the host app decide whether two users may chat with each other.
 */
interface ViettelChatListener {
    fun checkInteraction(myNumber: String?, friendNumber: String?): Boolean
}
