/*
 * Minimal socket contract for the dashboard session; send takes raw text.
 */
package com.apptimize;

/** A socket to the live dashboard; it tells the session of its opening, each text frame and its closing. */
interface Connection {
    void connect(DashboardSession session);

    void send(String text);

    void close();
}
