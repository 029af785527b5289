/*
 * Adds a suspending MochaSDKManager extension that calls EmojiLoaderManger.getInstance with the
 * given context.
 */
package com.jalrolix.mochasdknew.common

import android.content.Context

internal suspend fun MochaSDKManager.loadEmojis(applicationContext: Context) {
    EmojiLoaderManger.getInstance(applicationContext)
}
