/* Backend stand-in: the chat's realtime endpoint, a small Pusher-protocol websocket server on
 * localhost:8182 (no TLS, public channels only). The API publishes what it receives to the
 * subscribers of a channel. */
package com.telmezo.backend;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Realtime {
    public static final int PORT = 8182;
    private static final String STOP_KEY = "com.telmezo.backend.realtime.stop";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final List<Connection> CONNECTIONS = new CopyOnWriteArrayList<>();
    private static ServerSocket _server;
    private static Thread _acceptor;
    private static int _lastSocketId;

    private Realtime() {}

    static synchronized void start() {
        if (_server != null) {
            return;
        }
        BackendStub.takePort(STOP_KEY, new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        final ServerSocket server;
        try {
            server = _server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("Realtime stand-in cannot listen on port " + PORT, e);
        }
        _acceptor = daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        daemon(new Connection(server.accept(), ++_lastSocketId));
                    }
                } catch (IOException e) {
                    // Server socket closed
                }
            }
        });
    }

    private static synchronized void stop() {
        if (_server == null) {
            return;
        }
        try {
            _server.close();
            // The port is free once the accepting thread has left accept()
            _acceptor.join(5000);
        } catch (IOException | InterruptedException e) {
            // Closed already
        }
        _server = null;
    }

    /** Sends the event to the subscribers of the channel, or of every channel starting with it when it ends with "-". */
    static void publish(String channel, String event, JSONObject data) {
        for (Connection c : CONNECTIONS) {
            for (String subscribed : c._channels) {
                // A channel name ending in "-" reaches every subscribed channel that starts with
                // it, so "episode-" reaches all episode channels; Pusher itself delivers an event
                // only to the exact channel names it is given.
                if (subscribed.equals(channel) || (channel.endsWith("-") && subscribed.startsWith(channel))) {
                    c.send(event, subscribed, data.toString());
                }
            }
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-realtime");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static final class Connection implements Runnable {
        final Set<String> _channels = ConcurrentHashMap.newKeySet();
        private final Socket _socket;
        private final int _socketId;
        private OutputStream _out;

        Connection(Socket socket, int socketId) {
            _socket = socket;
            _socketId = socketId;
        }

        @Override
        public void run() {
            try {
                InputStream in = new BufferedInputStream(_socket.getInputStream());
                _out = _socket.getOutputStream();
                String key = null;
                // The request line and its path are skipped unread, so any app key and protocol
                // version is accepted; Pusher itself answers an unknown app key with an error and
                // closes the connection.
                for (String line = line(in); !line.isEmpty(); line = line(in)) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                        key = line.substring(18).trim();
                    }
                }
                String accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(UTF8)));
                _out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8));
                CONNECTIONS.add(this);
                send("pusher:connection_established", null,
                        new JSONObject().put("socket_id", _socketId + ".1").put("activity_timeout", 120).toString());
                for (String text = frame(in); text != null; text = frame(in)) {
                    JSONObject message = new JSONObject(text);
                    String event = message.optString("event");
                    JSONObject data = message.optJSONObject("data");
                    if ("pusher:subscribe".equals(event)) {
                        // Any channel name is subscribed here without an auth signature, including
                        // private- and presence- names, which Pusher refuses to subscribe without
                        // valid auth.
                        _channels.add(data.getString("channel"));
                        send("pusher_internal:subscription_succeeded", data.getString("channel"), "{}");
                    } else if ("pusher:unsubscribe".equals(event)) {
                        _channels.remove(data.getString("channel"));
                    } else if ("pusher:ping".equals(event)) {
                        send("pusher:pong", null, "{}");
                    }
                }
            } catch (Exception e) {
                // The client went away
            } finally {
                CONNECTIONS.remove(this);
                try {
                    _socket.close();
                } catch (IOException e) {
                    // Closed already
                }
            }
        }

        synchronized void send(String event, String channel, String data) {
            try {
                JSONObject message = new JSONObject().put("event", event).put("data", data);
                if (channel != null) {
                    message.put("channel", channel);
                }
                write(0x81, message.toString().getBytes(UTF8));
            } catch (Exception e) {
                CONNECTIONS.remove(this);
            }
        }

        private void write(int head, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(head);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            }
            frame.write(payload);
            _out.write(frame.toByteArray());
            _out.flush();
        }

        /** The next text message; null once the client closes. Answers pings. */
        private String frame(InputStream in) throws IOException {
            while (true) {
                int head = in.read();
                int second = in.read();
                if (head < 0 || second < 0 || (head & 0x0F) == 8) {
                    return null;
                }
                long length = second & 0x7F;
                int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
                if (extra > 0) {
                    length = 0;
                    for (int i = 0; i < extra; i++) {
                        length = (length << 8) | in.read();
                    }
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    read(in, mask);
                }
                byte[] payload = new byte[(int) length];
                read(in, payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if ((head & 0x0F) == 9) {
                    synchronized (this) {
                        write(0x8A, payload);
                    }
                } else if ((head & 0x0F) == 1) {
                    return new String(payload, UTF8);
                }
            }
        }

        private static void read(InputStream in, byte[] buffer) throws IOException {
            for (int n = 0; n < buffer.length; ) {
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0) {
                    throw new IOException("Closed");
                }
                n += r;
            }
        }

        private static String line(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }
}
