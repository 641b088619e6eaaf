/*
 * Tracks one dashboard socket through three states: PENDING with no socket, LOADING once reload
 * has scheduled an opening, and LOADED when the current socket reports open. Socket callbacks
 * carry the connection they come from and are ignored unless it is the current one, so a replaced
 * socket cannot change the state. wanted records whether the app asked to connect; disconnect
 * clears it and closes sockets outside the lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The socket session with the live dashboard at url: connect() opens it (InitWorkerTask), each JSON text frame
 * goes to the listener, send() writes one. A session that was open and drops is opened again on the timer.
 */
class DashboardSession {
    static final String TAG = DashboardSession.class.getSimpleName();
    private final String url;
    private final DataTransportListener listener;
    /**
     * Built with this session; connect, reset, tick and onClose go through it.
     */
    private final SyncCallbacks callbacks = new StateListener(this);
    final DelayScheduler timer;
    State state = State.PENDING;
    private Connection connection;
    // Left to the next opening to close, off the socket's own thread (SocketConnection.close waits for its writes).
    private Connection stale;
    /**
     * Set by connect and cleared by disconnect; reset, tick and onClose reopen only while it is
     * true.
     */
    private boolean wanted = false;

    DashboardSession(String url, MessageSender sender, DataTransportListener listener, Environment config) {
        this.url = url;
        this.listener = listener;
        this.timer = config.getStore().createScheduler(new ScheduledTask(new SessionTimerTask(this)));
    }

    synchronized void connect() {
        wanted = true;
        // Only a session with no socket starts opening; one already loading or loaded is left
        // alone.
        if (state == State.PENDING) {
            callbacks.onReset();
        }
    }

    void disconnect() {
        Connection closing;
        Connection left;
        synchronized (this) {
            wanted = false;
            // The reopen timer is stopped first, so it cannot restart the session once it is
            // closed.
            timer.cancel();
            closing = connection;
            left = stale;
            connection = null;
            stale = null;
            state = State.PENDING;
        }
        // Closed after the lock is released, so other callers are not held while each socket
        // closes.
        for (Connection open : new Connection[] {closing, left}) {
            if (open != null) {
                open.close();
            }
        }
    }

    /** Opens the session anew (after a command it could not carry out). */
    synchronized void reset() {
        if (wanted) {
            callbacks.onReset();
        }
    }

    synchronized boolean isReady() {
        return state == State.LOADED;
    }

    String getServerAddress() {
        return url;
    }

    void load() {
        TaskScheduler.schedule(TAG, new InitWorkerTask(this));
    }

    synchronized void reload() {
        // The current socket becomes stale and is closed on the next open; its callbacks are
        // ignored from now on, since it is no longer the connection.
        stale = connection;
        connection = null;
        state = State.LOADING;
        load();
    }

    void send(JSONObject message) {
        Connection open;
        synchronized (this) {
            // Messages are dropped unless the session is LOADED; the write itself happens outside
            // the lock.
            open = state == State.LOADED ? connection : null;
        }
        if (open != null) {
            open.send(message.toString());
        }
    }

    synchronized void open(Connection opening) {
        // The stale socket is closed even when the new opening is then refused.
        if (stale != null) {
            stale.close();
            stale = null;
        }
        // An opening is adopted only during a reload not yet served; any extra opening is neither
        // kept nor connected.
        if (state == State.LOADING && connection == null) {
            connection = opening;
            opening.connect(this);
        }
    }

    void onOpen(Connection opened) {
        synchronized (this) {
            // A late open from a replaced socket is ignored.
            if (opened != connection) {
                return;
            }
            state = State.LOADED;
        }
        listener.onOpen();
    }

    void onMessage(Connection from, String text) {
        synchronized (this) {
            // Only the check holds the lock; the listener runs outside it.
            if (from != connection) {
                return;
            }
        }
        try {
            listener.onMessage(new JSONObject(text));
        } catch (JSONException e) {
            ApptimizeLogger.warningTaggedLocal(TAG, "Not a JSON command", e);
            reset();
        }
    }

    void onClose(Connection closed) {
        boolean dropped;
        synchronized (this) {
            if (closed != connection) {
                return;
            }
            // Only the drop of an open, still-wanted session is refreshed; a failed opening
            // (LOADING) just returns to PENDING and is left to the timer.
            dropped = state == State.LOADED && wanted;
            connection = null;
            state = State.PENDING;
        }
        if (dropped) {
            callbacks.onRefresh();
        }
    }

    /** The timer's tick: opens again a session still wanted. */
    synchronized void tick() {
        // This also covers a session returned to PENDING by a failed opening.
        if (wanted && state == State.PENDING) {
            callbacks.onReset();
        }
    }
}
