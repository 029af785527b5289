/*
 * Accumulates items into one list and delivers them in batches. Each add appends to the stored
 * list and sets it again to trigger dispatch. The wrapper installed by observe hands out a copy
 * and clears the stored list, so each batch goes out once.
 */
package com.jalrolix.mochasdknew.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.jalrolix.core.AppExecutors

@Suppress("UNCHECKED_CAST")
class SaveToListLiveData<A> : MediatorLiveData<List<A>>() {

    fun addData(data: A) {
        if (value == null) {
            val listData = arrayListOf<A>()
            listData.add(data)
            value = listData
        } else {
            (value as MutableList<A>?)?.add(data)
            // Re-setting the same list reference raises the LiveData version, so observers see the
            // in-place add; setValue needs the main thread.
            value = value
        }
    }

    @Synchronized
    fun postData(data: A) {
        // @Synchronized guards only the scheduling; the list change itself runs later on the main
        // executor.
        AppExecutors.instance.executorMain.execute {
            if (value == null) {
                val listData = arrayListOf<A>()
                listData.add(data)
                value = listData
            } else {
                (value as MutableList<A>?)?.add(data)
                value = value
            }
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in List<A>>) {
        super.observe(owner, Observer {
            // Null or empty values pass through unchanged.
            if (it == null || it.isEmpty()) {
                observer.onChanged(it)
            } else {
                // Hand over a copy and empty the stored list
                val listTemp = value?.toMutableList()
                (value as MutableList<A>?)?.clear()
                // Example: after adding a and b the observer gets [a, b], and the stored list is
                // left empty, so a later add of c yields [c].
                observer.onChanged(listTemp)
            }
        })
    }

}
