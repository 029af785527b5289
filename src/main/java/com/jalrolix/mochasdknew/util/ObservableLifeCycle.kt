/*
 * Holds one value and pushes it synchronously to every registered observer each time set runs,
 * with postValue first hopping to the main executor. Each observer is wrapped in a
 * LifecycleBoundObserver that attaches itself to its owner's lifecycle and removes its own map
 * entry on ON_DESTROY.
 */
package com.jalrolix.mochasdknew.util

import android.annotation.SuppressLint
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.jalrolix.core.AppExecutors

@SuppressLint("RestrictedApi")
class ObservableLifeCycle<T> {
    private var data: T? = null
    private var _versionData = 0
    private var isEmit = false
    private var _hasData = false
    private var observer: Observer<in T>? = null

    private val mapObserver: SafeIterableMap<Observer<in T>, LifecycleBoundObserver> by lazy {
        SafeIterableMap<Observer<in T>, LifecycleBoundObserver>()
    }

    fun set(data: T) {
        this.data = data
        // Counts every set call, so two sets of an equal value still give two distinct versions.
        _versionData++
        _hasData = true
        notifyAllObserver()
    }

    private fun notifyAllObserver() {
        // This iterator also visits entries added during the loop, and SafeIterableMap tolerates
        // removals made from inside onChanged.
        val iterator = mapObserver.iteratorWithAdditions()
        while (iterator.hasNext()) {
            // The cast holds because set stores a T just before notifying.
            @Suppress("UNCHECKED_CAST")
            (iterator.next().key).onChanged(data as T)
        }
    }

    fun postValue(value:T) {
        AppExecutors.instance.executorMain.execute {
            set(value)
        }
    }

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<in T>) {
        // The wrapper is keyed by the observer itself, so a repeated observe with the same
        // observer keeps the first entry.
        mapObserver.putIfAbsent(observer, LifecycleBoundObserver(lifecycleOwner, observer))
    }

    fun removeObserver(observer: Observer<in T>) {
        mapObserver.remove(observer)
    }

    inner class LifecycleBoundObserver(
        private var lifecycleOwner: LifecycleOwner,
        private var observer: Observer<in T>
    ) : LifecycleEventObserver {
        var isEmitted = true
        private var currentLifeCycle = Lifecycle.Event.ON_DESTROY

        init {
            // Attaching here lets the lifecycle deliver ON_DESTROY back to this wrapper.
            lifecycleOwner.lifecycle.addObserver(this)
        }

        override fun onStateChanged(
            source: LifecycleOwner, event: Lifecycle.Event
        ) {
            // Dropping the entry stops later set calls from reaching an observer whose owner is
            // destroyed.
            if (event == Lifecycle.Event.ON_DESTROY) {
                mapObserver.remove(observer)
            } else {
                currentLifeCycle = event
            }
        }

        /**
         * True only in STARTED or RESUMED.
         */
        fun isCanObserve(): Boolean {
            return lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }

    }


}
