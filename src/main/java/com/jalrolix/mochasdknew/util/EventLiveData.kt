package com.jalrolix.mochasdknew.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

open class EventLiveData<T> : MediatorLiveData<T>() {

    val isObserved = AtomicBoolean(false)
    private val mapLifeCycle by lazy { HashMap<LifecycleOwner, Boolean>() }

    override fun setValue(t: T) {
        // Clearing the flag before publishing lets the new value be delivered again.
        isObserved.set(false)
        super.setValue(t)
    }

    override fun postValue(value: T) {
        isObserved.set(false)
        super.postValue(value)
    }

    // Each value is delivered to only the first observer that receives it
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> {
            // compareAndSet claims the value atomically, so two wrapped observers can never both
            // receive it.
            if (isObserved.compareAndSet(false, true))
                observer.onChanged(it)
        })
    }

}
