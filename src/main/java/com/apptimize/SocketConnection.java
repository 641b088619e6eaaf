/*
 * Wraps a Java-WebSocket client as a Connection. connect builds a client from the stored URL,
 * headers and timeout, and forwards open, message and close events to the DashboardSession it was
 * given. send writes text only while the socket is open, and close waits briefly for queued frames
 * before closing. All three are synchronized on this object, so they never overlap on the client
 * field.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/** The dashboard connection: a WebSocket (ws:// or wss://) whose protocol the Java-WebSocket library does. */
class SocketConnection implements Connection {
    static final String TAG = SocketConnection.class.getSimpleName();
    private final URI url;
    private final ConnectionOptions options;
    /**
     * Filled once from the constructor's pairs; if a header name is given twice, the last value
     * wins.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Null until connect; each call to connect replaces it with a new client.
     */
    private WebSocketClient client;

    SocketConnection(URI url, ConnectionOptions options, List<Pair<String, String>> pairs) {
        this.url = url;
        this.options = options;
        for (Pair<String, String> pair : pairs) {
            headers.put(pair.first, pair.second);
        }
    }

    @Override
    public synchronized void connect(final DashboardSession session) {
        client = new WebSocketClient(url, new Draft_6455(), headers, options.connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                session.onOpen(SocketConnection.this);
            }

            @Override
            public void onMessage(String message) {
                session.onMessage(SocketConnection.this, message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                ApptimizeLogger.verboseTaggedLocal(TAG, "Closed: " + code + " " + reason);
                session.onClose(SocketConnection.this);
            }

            // Errors are only logged; the session hears nothing of them here.
            @Override
            public void onError(Exception e) {
                ApptimizeLogger.warningTaggedLocal(TAG, "Connection error", e);
            }
        };
        client.connect();
    }

    @Override
    public synchronized void send(String text) {
        // Text sent before connect, or after the socket has closed, is dropped without notice.
        if (client != null && client.isOpen()) {
            client.send(text);
        }
    }

    /**
     * Closes once the frames sent are written: the library's reader ends the socket as soon as a close begins and
     * stops the writer, dropping the frames still queued.
     */
    @Override
    public synchronized void close() {
        if (client != null) {
            // Polls at most 50 times, 10 ms apart, so close waits no more than about 500 ms for
            // the buffer to drain.
            for (int i = 0; i < 50 && client.hasBufferedData(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the socket closes at once.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            client.close();
        }
    }
}
