/*
 * Calls onProcessing on the listener when one is given.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.listener.ViettelAuthListener

internal fun notifyProcessing(listener: ViettelAuthListener?) {
    listener?.onProcessing()
}
