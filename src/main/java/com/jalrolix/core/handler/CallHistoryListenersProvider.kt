/*
 * Function object that builds a new, empty list of call history listeners on every call.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.listener.CallHistoryListener

object CallHistoryListenersProvider : () -> ArrayList<CallHistoryListener> {
    override fun invoke(): ArrayList<CallHistoryListener> {
        return arrayListOf()
    }
}
