/*
 * Returns a new String ObservableLifeCycle whenever invoked, holding no reference to earlier
 * instances.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.ObservableLifeCycle

internal object  ChatViewModelFileDownloadCompletedLiveData : () -> ObservableLifeCycle<String> {
    override fun invoke(): ObservableLifeCycle<String> = ObservableLifeCycle()
}
