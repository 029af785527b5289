/*
 * Defines a lambda that returns a new empty ViettelCallListener list on each call.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.mochasdknew.listener.ViettelCallListener

internal val SdkCallListenersInitializer: () -> List<ViettelCallListener> = {
    ArrayList()
}
