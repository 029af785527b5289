package com.jalrolix.core.listener

import com.jalrolix.core.model.CallHistory

/**
 * Call history changes from MessageHandlerImp: a new entry, or a child call added to an entry.
 */
interface CallHistoryListener {
    fun onNewCallHistory(callHistory: CallHistory) {}

    fun onCallHistoryChange(callHistory: CallHistory, childHistory: CallHistory) {}
}
