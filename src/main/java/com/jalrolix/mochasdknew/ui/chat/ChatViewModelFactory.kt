package com.jalrolix.mochasdknew.ui.chat

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.mochasdknew.data.local.MediaDataLocalSource

/**
 * Builds the ChatViewModel of ChatFragment with its media source, which the SDK-wide factory
 * (Application only) cannot supply.
 */
class ChatViewModelFactory(
    private val mediaDataLocalSource: MediaDataLocalSource,
    private val application: Application
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(mediaDataLocalSource, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
