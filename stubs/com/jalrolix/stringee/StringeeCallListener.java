/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import org.vtm.IceCandidate;
import org.vtm.MediaStreamTrack;

/** Events of a call's media session. */
public interface StringeeCallListener {
    enum StringeeConnectionState {
        CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED, RESTARTICE_ONFAIL, RESTARTICE_CONNECTED
    }

    void onCreateIceCandidate(StringeeIceCandidate iceCandidate);

    void onSetSdpSuccess(boolean isSetSdp, StringeeSessionDescription description);

    void onChangeConnectionState(StringeeConnectionState state);

    void onLocalStreamCreated(StringeeStream stream);

    void onAddStream(StringeeStream stream);

    void onNewTrack(MediaStreamTrack track);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onInitWebRTCSuccess();

    /** 2 means the camera failed. */
    void cameraChangeState(int state);

    void notFoundFrontCamera();
}
