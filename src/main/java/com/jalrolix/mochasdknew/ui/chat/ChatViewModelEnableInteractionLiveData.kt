/*
 * Returns a freshly constructed Boolean EventLiveData on every invocation.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.EventLiveData

internal object  ChatViewModelEnableInteractionLiveData : () -> EventLiveData<Boolean> {
    override fun invoke(): EventLiveData<Boolean> = EventLiveData()
}
