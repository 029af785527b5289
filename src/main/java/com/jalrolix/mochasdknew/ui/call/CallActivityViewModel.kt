/*
 * Holds the call handler given by its factory and drops that reference when the view model is
 * cleared.
 */
package com.jalrolix.mochasdknew.ui.call

import android.app.Application
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.mochasdknew.base.BaseAppViewModel

class CallActivityViewModel(callHandler: CallHandler?, app: Application) : BaseAppViewModel(app) {
    private var callHandler: CallHandler? = callHandler
    override fun onCleared() {
        super.onCleared()
        callHandler = null
    }
}
