/*
 * Builds CallActivityViewModel for a ViewModelProvider, passing on the call handler and
 * application given to this factory. A request for any other view model class throws
 * IllegalArgumentException.
 */
package com.jalrolix.mochasdknew.ui.call

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.handler.call.CallHandler

class CallActivityViewModelFactory(private val callHandler: CallHandler, private val application: Application) :
    ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CallActivityViewModel::class.java)) {
            return CallActivityViewModel(callHandler, application) as T
        } else {
            throw IllegalArgumentException("can not define view model")
        }
    }
}
