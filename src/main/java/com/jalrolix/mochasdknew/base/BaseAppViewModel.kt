/*
 * Base view model that gives subclasses one-shot LiveData events for error text and a progress
 * flag, lazily created shared helpers, and a CompositeDisposable that ends the tracked Rx
 * subscriptions when the view model is cleared.
 */
package com.jalrolix.mochasdknew.base

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.mochasdknew.util.EventLiveData

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import timber.log.Timber

abstract class BaseAppViewModel(val app: Application) : AndroidViewModel(app) {
    val errorContent = EventLiveData<String>()
    val isShowProcessing = EventLiveData<Boolean>()

    /** The same LiveData, for the callers that read it as a function. */
    @JvmName("showProcessingLiveData")
    fun isShowProcessing(): EventLiveData<Boolean> = isShowProcessing

    /**
     * Created on first access, so a view model that never subscribes allocates none.
     */
    val compositeDisposable by lazy { CompositeDisposable() }
    val appExecutors by lazy { AppExecutors.getInstance() }
    val reengAccountHandler by lazy { ReengAccountHandler.getInstance(app) }


    fun addDisposal(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        Timber.d("onClear()")
        // Disposing ends each subscription passed to addDisposal, and anything added afterwards is
        // disposed at once.
        compositeDisposable.dispose()
        compositeDisposable.clear()
    }
}
