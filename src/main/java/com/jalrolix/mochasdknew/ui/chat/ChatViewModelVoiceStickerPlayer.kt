/*
 * A Function0 that builds a separate VoiceStickerPlayer for the Application on every invoke.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application
import com.jalrolix.mochasdknew.player.VoiceStickerPlayer

internal class ChatViewModelVoiceStickerPlayer(private val application: Application) : Function0<VoiceStickerPlayer?> {
    override fun invoke(): VoiceStickerPlayer {
        return VoiceStickerPlayer(application)
    }
}
