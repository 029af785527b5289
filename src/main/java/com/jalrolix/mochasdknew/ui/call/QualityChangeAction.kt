/*
 * Maps a call-quality action code onto the connection banner: code 1 shows the reconnecting text
 * and code 0 the check-connection text. Any other code leaves the view unchanged, and the text is
 * set only if tvCheckConnection exists.
 */
package com.jalrolix.mochasdknew.ui.call

import com.jalrolix.mochasdknew.R

internal class QualityChangeAction (
    private val actionChange: Int,
    private val callActivityView: CallActivityView
){
    suspend fun perform() {
        when(actionChange){
            // call is reconnecting
            1 -> {
                callActivityView.showCheckConnection()
                callActivityView.tvCheckConnection?.setText(R.string.ms_reconnecting_call)
            }
            // connection is poor
            0 -> {
                callActivityView.showCheckConnection()
                callActivityView.tvCheckConnection?.setText(R.string.ms_please_check_connection)
            }
        }
    }
}
