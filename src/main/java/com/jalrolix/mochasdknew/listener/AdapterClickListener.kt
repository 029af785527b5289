/*
 * Callbacks for adapter item taps and long presses; both default to no-ops, so implementers
 * override only what they need.
 */
package com.jalrolix.mochasdknew.listener

import com.jalrolix.mochasdknew.base.BaseViewHolder

interface AdapterClickListener<A> {
    fun itemClick(data: A, position: Int, holder: BaseViewHolder<*>? = null) {}
    fun itemLongClick(data: A, position: Int, holder: BaseViewHolder<*>? = null) {}
}
