/*
 * Holds the item bound to a list row, together with the row's context and resources. It offers a
 * typed bind and an untyped bind that casts the value to the item type.
 */
package com.jalrolix.mochasdknew.base

import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder<O> constructor(view: View) : RecyclerView.ViewHolder(view) {

    lateinit var context: Context
    lateinit var resources: Resources

    var data: O? = null

    init {
        context = view.context
        resources = context.resources
    }

    open fun bindObject(data: O) {
        this.data = data
    }

    @Suppress("UNCHECKED_CAST")
    open fun bindAny(data: Any?) {
        this.data = data as O
    }
    fun getString(idString: Int): String {
        return resources.getString(idString)
    }
}
