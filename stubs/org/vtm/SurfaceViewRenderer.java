/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that would show a video track; here it only is a sink. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
