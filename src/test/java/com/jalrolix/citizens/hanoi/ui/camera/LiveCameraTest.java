/*
 * Plays Dart's part for the liveCamera platform view: setUp registers the view factory on a
 * FlutterEngine and gives Robolectric's MediaCodec one fake decoder per MIME type that records
 * each input unit and the surface it was configured with. createView sends the create call Dart
 * would send and hands the view a SurfaceTexture; a local StreamServer then feeds it an H.264 or
 * H.265 clip. Tests read the recorded units, the calls native code makes on the camera channel and
 * the server's counters, and send stopSocket as Dart would.
 */
package com.jalrolix.citizens.hanoi.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.jalrolix.citizens.streamserver.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Plays the Dart side of the 'liveCamera' platform view against a local stream server; the decoders
 * are Robolectric's MediaCodec with recording codecs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraTest {
    static final String CAMERA_CHANNEL = "citizens.app/live_stream_camera";
    /**
     * Any id works; createView uses it for the create call and again to look the view up.
     */
    static final int VIEW_ID = 7;

    Context context;
    FlutterEngine engine;
    StreamServer server;
    NativeView view;
    final List<MethodCall> fromNative = new CopyOnWriteArrayList<>();
    /**
     * One list and one surface slot per MIME type, made in setUp and shared with that type's fake
     * decoder.
     */
    final Map<String, List<byte[]>> decoderInput = new HashMap<>();
    final Map<String, AtomicReference<Surface>> decoderSurface = new HashMap<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            List<byte[]> input = new CopyOnWriteArrayList<>();
            AtomicReference<Surface> surface = new AtomicReference<>();
            decoderInput.put(mime, input);
            decoderSurface.put(mime, surface);
            // Both buffer sizes are 100000 bytes; process copies each input buffer's remaining
            // bytes as one unit and writes nothing out.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(100000, 100000,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override
                        public void process(ByteBuffer in, ByteBuffer out) {
                            byte[] unit = new byte[in.remaining()];
                            in.get(unit);
                            input.add(unit);
                        }

                        @Override
                        public void onConfigured(MediaFormat format, Surface s, MediaCrypto crypto, int flags) {
                            // Keeps the surface given to configure, so playsStream can check that
                            // the decoder renders into the view.
                            surface.set(s);
                        }
                    }));
        }
        // What MainActivity.configureFlutterEngine does for the view type.
        engine = new FlutterEngine(context);
        // Must be registered before createView, because the create call looks the view type up
        // here.
        engine.getPlatformViewsController().getRegistry().registerViewFactory("liveCamera", new NativeViewFactory(engine));
        engine.getDartExecutor().setDartHandler(CAMERA_CHANNEL, (call, result) -> fromNative.add(call));
    }

    @After
    public void tearDown() throws IOException {
        // The stop tests have already stopped the player, so it is released only if still running.
        if (view != null && !view.vtsPlayer.isStop()) {
            view.vtsPlayer.releasePlayer();
        }
        if (server != null) {
            server.close();
        }
        // ShadowMediaCodec holds its decoders across tests; clearing them lets the next setUp add
        // fresh ones.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void h264StreamReachesTheDecoderAndTheView() throws Exception {
        playsStream(StreamServer.CODEC_H264, "clip.h264", MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    @Test
    public void h265StreamReachesTheDecoderAndTheView() throws Exception {
        playsStream(StreamServer.CODEC_H265, "clip.hevc", MediaFormat.MIMETYPE_VIDEO_HEVC);
    }

    @Test
    public void stopSocketFromDartStopsThePlayer() throws Exception {
        server = new StreamServer("tok", StreamServer.CODEC_H264, clip("clip.h264"), 1000, 10, false);
        createView(server.getUrl());
        // More than 5 packets sent shows the player is connected and reading before the stop.
        assertTrue(await(() -> server.packetsSent.get() > 5, 5000));

        engine.getDartExecutor().invokeFromDart(CAMERA_CHANNEL, "stopSocket", null, null);

        assertTrue(view.vtsPlayer.isStop());
        assertNull("the view is gone after a stop", view.getView());
        // A stalled stream may have been connected again before the stop (the player's own monitor): every
        // connection is closed and none comes after the stop.
        assertTrue("the socket is closed", await(() -> server.clientClosed.get() == server.connections.get(), 5000));
        // The count is read once every connection is closed; an unchanged count half a second
        // later shows no reconnect follows the stop.
        int connections = server.connections.get();
        Thread.sleep(500);
        assertEquals(connections, server.connections.get());
    }

    @Test
    public void stopAfterTheStreamEndedEndsTheDecoderAndSplitterThreads() throws Exception {
        server = new StreamServer("tok", StreamServer.CODEC_H264, clip("clip.h264"), 20, 10, false);
        createView(server.getUrl());
        // With 20 units the stream ends on its own; all 20 sent means no more will come.
        assertTrue(await(() -> server.packetsSent.get() == 20, 5000));
        // Both threads are taken before the stop so they can still be joined after it.
        Thread decoder = view.vtsPlayer.avcDecoder.mWorker;
        Thread splitter = view.vtsPlayer.avcSplitter;
        // No more units come: the decoder waits in fill for 15 and the splitter for a packet.
        assertTrue(await(() -> view.vtsPlayer.getDataQueue().size() == 0
                && decoder.getState() == Thread.State.WAITING && splitter.getState() == Thread.State.WAITING, 10000));

        engine.getDartExecutor().invokeFromDart(CAMERA_CHANNEL, "stopSocket", null, null);

        // Each join waits at most two seconds, so isAlive tells whether the thread ended in that
        // time.
        decoder.join(2000);
        splitter.join(2000);
        assertFalse("the decoder thread ends and releases its codec", decoder.isAlive());
        assertFalse("the splitter thread ends", splitter.isAlive());
    }

    @Test
    public void aServerThatClosesTheSocketIsConnectedAgain() throws Exception {
        // This server drops the socket after 8 units, so the player has to connect again to get
        // more.
        server = new StreamServer("tok", StreamServer.CODEC_H264, clip("clip.h264"), 8, 5, true);
        createView(server.getUrl());

        // A second connection shows the player came back after the server closed the first.
        assertTrue(await(() -> server.connections.get() >= 2, 10000));
        // Every connection, the reconnects too, must open with the same handshake carrying the
        // view's token.
        for (String handshake : server.handshakes) {
            assertEquals("mobile:tok", handshake);
        }
        // One connection carries 8 units, so more than 8 decoded units came over a later one.
        assertTrue("the stream goes on after the reconnect",
                await(() -> decoderInput.get(MediaFormat.MIMETYPE_VIDEO_AVC).size() > 8, 10000));
    }

    /**
     * Shared by the H.264 and H.265 tests: only the codec, the clip and the decoder's MIME type
     * differ.
     */
    void playsStream(int codec, String clip, String mime) throws Exception {
        server = new StreamServer("tok", codec, clip(clip), 400, 10, false);
        createView(server.getUrl());
        PhcVideoView videoView = (PhcVideoView) view.getView();
        assertNotNull(videoView);

        List<byte[]> input = decoderInput.get(mime);
        // A key frame in the decoder's input shows the stream was split into units; the wait
        // allows 15 s for the start.
        assertTrue("a key frame is decoded", await(() -> input.stream().anyMatch(u -> isKeyFrame(codec, u)), 15000));
        assertEquals("mobile:tok", server.handshakes.get(0));
        assertSame("the decoder renders into the view's surface", videoView.getSurface(), decoderSurface.get(mime).get());
        // Waits for native code to call sourceLoadDone with true on the camera channel.
        assertTrue(await(() -> fromNative.stream().anyMatch(c -> c.method.equals("sourceLoadDone") && Boolean.TRUE.equals(c.arguments)), 2000));
    }

    /** Dart embeds the view; the system then gives its TextureView a SurfaceTexture. */
    void createView(String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", "cam-1");
        params.put("source", url);
        params.put("token", "tok");
        // The params go as a StandardMessageCodec-encoded byte array, the form in which the
        // platform-views create call carries them.
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        Map<String, Object> create = new HashMap<>();
        create.put("id", VIEW_ID);
        create.put("viewType", "liveCamera");
        create.put("params", bytes);
        engine.getDartExecutor().invokeFromDart(PlatformViewsController.CHANNEL, "create", create, null);
        view = (NativeView) engine.getPlatformViewsController().getPlatformViewById(VIEW_ID);

        PhcVideoView videoView = view.videoView;
        // Robolectric lays out no real view, so the test gives the TextureView a SurfaceTexture
        // itself and calls the listener with a 640x360 size.
        SurfaceTexture texture = new SurfaceTexture(0);
        videoView.textureView.setSurfaceTexture(texture);
        videoView.onSurfaceTextureAvailable(texture, 640, 360);
    }

    /**
     * Reads the NAL header at index 4, which follows a four-byte start code. H.264 keeps the type
     * in the low 5 bits, and 5 is an IDR slice: 0x65 & 0x1F = 5. H.265 keeps it in bits 1 to 6,
     * and 19 and 20 are IDR types: (0x26 >> 1) & 0x3F = 19.
     */
    static boolean isKeyFrame(int codec, byte[] unit) {
        if (unit.length < 5) return false;
        if (codec == StreamServer.CODEC_H264) return (unit[4] & 0x1F) == 5;
        int type = (unit[4] >> 1) & 0x3F;
        return type == 19 || type == 20;
    }

    static byte[] clip(String name) throws IOException {
        try (InputStream in = LiveCameraTest.class.getResourceAsStream("/streamserver/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Polls every 20 ms, idling the main looper first so callbacks posted to it run; after the
     * deadline it idles once more and checks a last time.
     */
    static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
