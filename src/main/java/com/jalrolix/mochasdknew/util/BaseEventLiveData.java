package com.jalrolix.mochasdknew.util;

import androidx.lifecycle.MediatorLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The value side of EventLiveData. It is Java so that Kotlin callers keep the `value = x`
 * property syntax: a Kotlin override of setValue would make `value` read-only for them.
 */
public class BaseEventLiveData<T> extends MediatorLiveData<T> {
    public final AtomicBoolean isObserved = new AtomicBoolean(false);

    @Override
    public void setValue(T t) {
        // Clearing the flag before publishing lets the new value be delivered again.
        isObserved.set(false);
        super.setValue(t);
    }

    @Override
    public void postValue(T value) {
        isObserved.set(false);
        super.postValue(value);
    }
}
