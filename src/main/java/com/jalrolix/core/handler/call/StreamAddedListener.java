/*
 * Supplies default stream callbacks for calls; each one only writes an error-level log entry
 * tagged with the implementing class's canonical name.
 */
package com.jalrolix.core.handler.call;

import com.jalrolix.stringee.StringeeStream;
import com.jalrolix.util.Log;

public interface StreamAddedListener {

    default void addLocalStream(StringeeStream localStream) {
        Log.e(this.getClass().getCanonicalName(), "addLocalStream");
    }

    default void addRemoteStream(StringeeStream remoteStream) {
        Log.e(this.getClass().getCanonicalName(), "addRemoteStream");
    }
}
