package com.jalrolix.mochasdknew.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalrolix.core.handler.call.CallHandler

/**
 * The Decline/End action of the call notifications. A real call puts end_call_key in "bundle_key",
 * a fake call puts it at the top level; both notifications share one PendingIntent, so either form
 * ends whatever call is running (handleEndCall also ends a fake call).
 */
class DeclineCallBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isEndCall = intent.getBundleExtra("bundle_key")?.getBoolean("end_call_key", false) == true
                || intent.getBooleanExtra("end_call_key", false)
        if (isEndCall) {
            CallHandler.getInstance(context).handleEndCall(false)
        }
    }
}
