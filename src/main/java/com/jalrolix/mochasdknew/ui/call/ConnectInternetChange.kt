/*
 * Shows the call view's connection-check indicator when offline and hides it once connected.
 */
package com.jalrolix.mochasdknew.ui.call

internal class ConnectInternetChange (
    private val isConnect: Boolean,
    private val callActivityView: CallActivityView,
){
    suspend fun perform() {
        if (isConnect) {
            callActivityView.hideCheckConnection()
        } else {
            callActivityView.showCheckConnection()
        }
    }
}
