package com.jalrolix.core.model

/**
 * The chat background chosen for one conversation. source 0 is a bundled asset (path is its
 * file:///android_asset/ Uri).
 */
class BackgroundConversation {
    var conversationKey: String? = null
    var path: String? = null
    var source: Int = 0
}
