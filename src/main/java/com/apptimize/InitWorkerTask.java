/*
 * A task that builds a connection to the session's server address, using the default server
 * timeout and an empty list of string pairs, and hands it to the session to open.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.Collections;

/** Opens the dashboard session's connection, made by a SocketConnectionFactory, off the caller's thread. */
class InitWorkerTask extends BaseTask {
    private final DashboardSession session;

    InitWorkerTask(DashboardSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // ServerConfig.DEFAULT_TIMEOUT is narrowed to int for ConnectionOptions; URI.create throws
        // IllegalArgumentException on a malformed address, and the task then ends before open is
        // called.
        Connection connection = new SocketConnectionFactory(this).create(URI.create(session.getServerAddress()),
                new ConnectionOptions((int) ServerConfig.DEFAULT_TIMEOUT), Collections.<Pair<String, String>>emptyList());
        session.open(connection);
    }
}
