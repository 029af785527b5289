// Stand-in for the camera stream server the live camera view (VideoSocket) connects to: a small
// WebSocket server on 127.0.0.1 that plays an Annex-B H.264 or H.265 clip as one packet per NAL unit.
package com.jalrolix.citizens.streamserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts WebSocket connections on any path. A client must first send the text frame "mobile:" +
 * token; a wrong token gets a close frame (1008). Then the clip's NAL units are sent in order, looping,
 * one binary message each: byte 0 0x80, byte 1 the codec (1 = H.264, 2 = H.265), bytes 2-3 a sequence
 * number, bytes 4-7 a 90 kHz timestamp, bytes 8-11 an SSRC (all big-endian), then the NAL unit without
 * its start code. After packetsPerConnection packets the server closes the connection (close frame
 * 1000) when closeWhenDone is set, or else idles until the client goes. Sending stops when the client
 * closes or the server is closed.
 */
public class StreamServer implements Closeable {
    public static final int CODEC_H264 = 1;
    public static final int CODEC_H265 = 2;
    static final int SSRC = 0x1234ABCD;

    final String token;
    final int codec;
    final List<byte[]> nalUnits;
    final int packetsPerConnection;
    final long intervalMs;
    final boolean closeWhenDone;
    final ServerSocket serverSocket;
    final List<Socket> sockets = new CopyOnWriteArrayList<>();

    /** Every first text frame received, in order. */
    public final List<String> handshakes = new CopyOnWriteArrayList<>();
    /** Connections whose token was accepted. */
    public final AtomicInteger connections = new AtomicInteger();
    /** Connections that the client closed or dropped before the server was done with them. */
    public final AtomicInteger clientClosed = new AtomicInteger();
    public final AtomicInteger packetsSent = new AtomicInteger();

    public StreamServer(String token, int codec, byte[] annexB, int packetsPerConnection, long intervalMs,
                        boolean closeWhenDone) throws IOException {
        this.token = token;
        this.codec = codec;
        this.nalUnits = splitAnnexB(annexB);
        if (nalUnits.isEmpty()) {
            throw new IllegalArgumentException("no NAL units in the clip");
        }
        this.packetsPerConnection = packetsPerConnection;
        this.intervalMs = intervalMs;
        this.closeWhenDone = closeWhenDone;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "StreamServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/live";
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /**
     * The NAL units of an Annex-B stream, split at 00 00 01 and 00 00 00 01 start codes.
     */
    public static List<byte[]> splitAnnexB(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < stream.length) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    if (end > start && stream[end - 1] == 0) end--;
                    units.add(java.util.Arrays.copyOfRange(stream, start, end));
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < stream.length) {
            units.add(java.util.Arrays.copyOfRange(stream, start, stream.length));
        }
        return units;
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "StreamServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (!handshake(in, out)) {
                socket.close();
                return;
            }
            DataInputStream frames = new DataInputStream(in);
            int[] opcode = new int[1];
            byte[] first = readFrame(frames, opcode);
            String text = first == null ? null : new String(first, StandardCharsets.UTF_8);
            if (text != null) handshakes.add(text);
            if (first == null || opcode[0] != 0x1 || !text.equals("mobile:" + token)) {
                writeFrame(out, 0x8, new byte[]{0x03, (byte) 0xF0});
                socket.close();
                return;
            }
            connections.incrementAndGet();
            final AtomicBoolean gone = new AtomicBoolean();
            Thread reader = new Thread(() -> {
                try {
                    int[] op = new int[1];
                    while (readFrame(frames, op) != null && op[0] != 0x8) {
                        // pings and other client messages are not needed here
                    }
                } catch (IOException ignored) {
                    // the client went away
                }
                gone.set(true);
            }, "StreamServer-read");
            reader.setDaemon(true);
            reader.start();

            int seq = 0;
            int frame = 0;
            for (int n = 0; n < packetsPerConnection && !gone.get() && !socket.isClosed(); n++) {
                byte[] nal = nalUnits.get(n % nalUnits.size());
                byte[] packet = new byte[12 + nal.length];
                long ts = frame * 3600L;
                packet[0] = (byte) 0x80;
                packet[1] = (byte) codec;
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                for (int b = 0; b < 4; b++) {
                    packet[4 + b] = (byte) (ts >> (24 - 8 * b));
                    packet[8 + b] = (byte) (SSRC >> (24 - 8 * b));
                }
                System.arraycopy(nal, 0, packet, 12, nal.length);
                writeFrame(out, 0x2, packet);
                packetsSent.incrementAndGet();
                seq = (seq + 1) & 0xFFFF;
                if (isPicture(nal)) frame++;
                Thread.sleep(intervalMs);
            }
            if (closeWhenDone && !gone.get()) {
                writeFrame(out, 0x8, new byte[]{0x03, (byte) 0xE8});
                reader.join(2000);
                socket.close();
            } else {
                reader.join();
                if (!serverSocket.isClosed()) clientClosed.incrementAndGet();
            }
        } catch (IOException | InterruptedException e) {
            if (!serverSocket.isClosed()) clientClosed.incrementAndGet();
        } finally {
            sockets.remove(socket);
        }
    }

    /** A slice (VCL unit): the timestamp moves on after it. */
    boolean isPicture(byte[] nal) {
        if (codec == CODEC_H264) {
            int type = nal[0] & 0x1F;
            return type >= 1 && type <= 5;
        }
        return ((nal[0] >> 1) & 0x3F) < 32;
    }

    /**
     * Reads the HTTP upgrade request and answers 101 with the Sec-WebSocket-Accept of its key.
     */
    static boolean handshake(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        while (last4 != 0x0D0A0D0A) {
            int c = in.read();
            if (c < 0 || head.size() > 16384) return false;
            head.write(c);
            last4 = (last4 << 8) | c;
        }
        String key = null;
        for (String line : head.toString("ISO-8859-1").split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                key = line.substring(colon + 1).trim();
            }
        }
        if (key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return false;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return true;
    }

    /**
     * One whole client message (fragments joined, client masking removed); null at end of stream.
     */
    static byte[] readFrame(DataInputStream in, int[] opcode) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        opcode[0] = -1;
        while (true) {
            int b0 = in.read();
            if (b0 < 0) return null;
            int b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            if (len > (1 << 20)) throw new IOException("frame too large");
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            int op = b0 & 0x0F;
            if (op >= 0x8) {
                if (op == 0x8) {
                    opcode[0] = op;
                    return payload;
                }
                continue; // ping/pong between fragments
            }
            if (op != 0) opcode[0] = op;
            message.write(payload);
            if ((b0 & 0x80) != 0) return message.toByteArray();
        }
    }

    static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int s = 56; s >= 0; s -= 8) frame.write((int) ((long) payload.length >> s));
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }
}
