/*
 * Publishes a report-user result to the view model's live data.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.Resource

internal suspend fun reportUserResult(
    model: ChatViewModel,
    resource: Resource<Boolean>
) {
    model.reportUserLiveData.value = resource
}
