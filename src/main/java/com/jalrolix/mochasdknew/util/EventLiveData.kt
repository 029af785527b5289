package com.jalrolix.mochasdknew.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.HashMap

open class EventLiveData<T> : BaseEventLiveData<T>() {

    private val mapLifeCycle by lazy { HashMap<LifecycleOwner, Boolean>() }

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
