/*
 * Keeps the websocket that delivers video payloads to a VtsPlayer. startSocket starts a handler
 * thread and opens the connection. The listener sends the token on open and uses the second byte
 * of the first binary message to keep the AVC (1) or HEVC (2) pipeline. It then enqueues each
 * later payload of that kind into the player's RtpQueue under a global sequence number. Transport
 * failures call reconnectSocket, and stopSocket shuts down the handler, the HTTP client and the
 * socket, with socket_state gating each step.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.socket;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalrolix.citizens.hanoi.ui.decoder.data.DataStruct;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class VideoSocket {

    public static final String TAG = VideoSocket.class.getName();

    public VtsPlayer vtsPlayer;
    public String sourceUrl = "";
    public String token;
    public OkHttpClient httpClient;
    public WebSocket webSocket;

    public enum SOCKET_STATE {
        SOCKET_INVALID,
        SOCKET_STARTED,
        SOCKET_RECONNECTING,
        SOCKET_CONNECTED,
        SOCKET_STOPPED
    }

    public SOCKET_STATE socket_state;
    public HandlerThread socketHandlerThread;
    public Handler socketHandler;

    /**
     * Shared by all instances and reset to 0 by each constructor; nextLinkIndex hands out 0, 1, 2
     * and so on as queue keys.
     */
    public static long linkIndex;

    public VideoSocket(VtsPlayer vtsPlayer) {

        this.vtsPlayer = vtsPlayer;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        httpClient = builder.build();
        socketHandlerThread = new HandlerThread("SocketHandler");
        socket_state = SOCKET_STATE.SOCKET_INVALID;
        linkIndex = 0;
    }

    public void setupSocket(String url, String token) {
        sourceUrl = url;
        this.token = token;

    }

    /**
     * Runs only from SOCKET_INVALID, so a second call does nothing. The HandlerThread must be
     * started before getLooper, which blocks until its looper exists.
     */
    public void startSocket() {
        if (socket_state != SOCKET_STATE.SOCKET_INVALID)
            return;

        // Raises OkHttp's per-host concurrent request limit from its default of 5 to 10.
        httpClient.dispatcher().setMaxRequestsPerHost(10);

        socketHandlerThread.start();
        socketHandler = new SocketHandler(socketHandlerThread.getLooper());

        connectSocket();
        socket_state = SOCKET_STATE.SOCKET_STARTED;
    }

    /**
     * Does nothing once STOPPED, and returns without changing state if startSocket never created
     * the handler.
     */
    public synchronized void stopSocket() {

        try {
            if(socket_state == SOCKET_STATE.SOCKET_STOPPED)
                return;
            if (socketHandler == null)
                return;
            socketHandler.removeCallbacksAndMessages(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                socketHandlerThread.quitSafely();
            }
            socketHandlerThread = null;
            socketHandler = null;

            // Cancel all queued and running calls
            httpClient.dispatcher().cancelAll();
            httpClient = null;

            // An exception from any step is caught, so the state below is still set to STOPPED.
            webSocket.cancel();
            webSocket.close(1000, null);
            webSocket = null;
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
        socket_state = SOCKET_STATE.SOCKET_STOPPED;
    }

    /**
     * Does nothing when stopped or when no socket exists. Otherwise it closes the current socket
     * and nulls it so connectSocket's null check passes, then opens a new one with the same URL
     * and token.
     */
    public synchronized void reconnectSocket() {

        if(socket_state == SOCKET_STATE.SOCKET_STOPPED)
            return;

        if (socketHandler != null && monitorRtpEnqueue != null) {
            socketHandler.removeCallbacks(monitorRtpEnqueue);
        }

        // reconnect request
        if (webSocket != null) {
            try {
                webSocket.close(1000, null);
                webSocket = null;
            } catch (Exception ex) {
                ex.getMessage();
                ex.printStackTrace();
            }
            socket_state = SOCKET_STATE.SOCKET_RECONNECTING;
            connectSocket();
        }
    }

    /**
     * Skips when already connected or when a socket object exists; a null sourceUrl also leaves
     * webSocket null.
     */
    public final synchronized void connectSocket() {

        try {
            if(socket_state == SOCKET_STATE.SOCKET_CONNECTED)
                return;

            if(webSocket != null)
                return;

            if (sourceUrl != null) {
                webSocket = httpClient.newWebSocket(new Request.Builder().
                                url(sourceUrl).
                                build(),
                        new RTCSocketNewListener(token));
            }
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    /**
     * Static and synchronized, so concurrent listener callbacks never receive the same index.
     */
    public static synchronized long nextLinkIndex(VideoSocket mVideoSocket) {
        return linkIndex++;
    }

    /**
     * Reconnects unless the socket was stopped; each received AVC or HEVC payload removes it from
     * the handler.
     */
    public Runnable monitorRtpEnqueue = new Runnable() {

        @Override
        public void run() {
            if (socket_state != SOCKET_STATE.SOCKET_STOPPED) {
                reconnectSocket();
            }
        }
    };

    public class SocketHandler extends Handler {

        public SocketHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // The listener sends what 4 after the first accepted payload, which marks the socket
            // connected; 3 stops and 2 reconnects, both on the handler thread.
            switch (msg.what) {

                case 4:
                    socket_state = SOCKET_STATE.SOCKET_CONNECTED;
                    break;

                case 3:
                    stopSocket();
                    break;

                case 2:
                    reconnectSocket();
                    break;

                default:
                    break;
            }
        }
    }

    public final class RTCSocketNewListener extends WebSocketListener {

        /**
         * Each connectSocket call creates a new listener, so codec selection runs again after
         * every reconnect.
         */
        public boolean firstMessage = true;
        public String token;

        public RTCSocketNewListener(String token) {
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            try {
                // The token, prefixed with mobile:, is the first frame sent, before any video
                // arrives.
                webSocket.send("mobile:" + token);
            } catch (Exception ex) {
                ex.getMessage();
                ex.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            int PAYLOAD_HDR = bytes.toByteArray()[1];

            if (firstMessage) {
                firstMessage = false;
                // Example: if the first message has byte 2, the AVC pipeline is released and this
                // message and later byte-2 messages go to enqueueHevc. Any value other than 1 or 2
                // releases the whole player and drops the message.
                switch (PAYLOAD_HDR) {
                    case 1:
                        vtsPlayer.releaseHevcPlayer();
                        break;

                    case 2:
                        vtsPlayer.releaseAvcPlayer();
                        break;

                    default:
                        vtsPlayer.releasePlayer();
                        return;
                }

                if (socketHandler != null)
                    socketHandler.sendEmptyMessage(4);
            }

            try {
                if (PAYLOAD_HDR == 1) {
                    vtsPlayer.getRtpQueue().enqueue(nextLinkIndex(VideoSocket.this), new DataStruct(bytes.toByteArray()));
                    if (socketHandler != null)
                        socketHandler.removeCallbacks(monitorRtpEnqueue);
                }
                else if (PAYLOAD_HDR == 2) {
                    vtsPlayer.getRtpQueue().enqueueHevc(nextLinkIndex(VideoSocket.this), new DataStruct(bytes.toByteArray()));
                    if (socketHandler != null)
                        socketHandler.removeCallbacks(monitorRtpEnqueue);
                }
            } catch (Exception ex) {
                ex.getMessage();
                ex.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close by cancelling and closing with the normal code 1000; no
            // reconnect starts here.
            webSocket.cancel();
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // reconnectSocket acts only while webSocket is non-null and the state is not STOPPED.
            reconnectSocket();
        }
    }
}
