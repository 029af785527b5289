// Stand-in for the chat library's socket link (the maker's Smack 3 fork's packet reader and writer): plain TCP to the
// configured host and port, one packet per line in PacketCodec's format; a daemon thread reads what the server sends.
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.jivesoftware.smack.packet.Packet;

class SocketTransport implements XMPPConnection.Transport {

    private final ConnectionConfiguration config;
    private Socket socket;
    private Writer out;
    private volatile boolean closed;

    SocketTransport(ConnectionConfiguration config) {
        this.config = config;
    }

    @Override
    public void open(XMPPConnection connection) throws XMPPException {
        BufferedReader in;
        try {
            // A plain TCP socket: the configuration's security mode and socket factory are ignored
            // here, whereas Smack would wrap the link in TLS and build it with the configured
            // factory.
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()),
                    SmackConfiguration.getPacketReplyTimeout());
            socket.setTcpNoDelay(true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            close();
            throw new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort() + ": " + e);
        }
        // Only a reader thread starts; nothing sends the whitespace keep-alives that
        // SmackConfiguration's keep-alive interval names, unlike Smack's packet writer, which
        // sends them on that interval.
        Thread reader = new Thread(() -> read(connection, in), "Smack Packet Reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Hands each packet to the connection until the link ends; a break that close() did not make is reported. */
    private void read(XMPPConnection connection, BufferedReader in) {
        Exception error;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                Packet packet;
                try {
                    packet = PacketCodec.decode(line);
                } catch (IllegalArgumentException e) {
                    System.err.println("[smack] dropped a bad line: " + e.getMessage());
                    continue;
                }
                connection.processIncomingPacket(packet);
            }
            error = new IOException("The server closed the connection.");
        } catch (IOException e) {
            error = e;
        }
        if (!closed) {
            close();
            connection.notifyConnectionError(error);
        }
    }

    @Override
    public void send(Packet packet) throws XMPPException {
        String line = PacketCodec.encode(packet);
        synchronized (this) {
            if (closed || out == null) throw new XMPPException("Not connected to server.");
            try {
                out.write(line);
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                throw new XMPPException(e);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
