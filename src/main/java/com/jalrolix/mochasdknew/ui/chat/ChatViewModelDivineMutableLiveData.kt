/*
 * Creates a separate EventLiveData for Resource-wrapped DivineResponse values on every invocation,
 * so callers never share one holder.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.model.api.DivineResponse
import com.jalrolix.mochasdknew.util.EventLiveData

internal object ChatViewModelDivineMutableLiveData : () -> EventLiveData<Resource<DivineResponse>> {
    override fun invoke(): EventLiveData<Resource<DivineResponse>> = EventLiveData()
}
