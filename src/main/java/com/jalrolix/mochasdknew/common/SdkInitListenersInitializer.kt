/*
 * Defines a lambda that returns a new empty SDKInitListener list on each call.
 */
package com.jalrolix.mochasdknew.common

internal val SdkInitListenersInitializer: () -> List<MochaSDKManager.SDKInitListener> = {
    ArrayList()
}
