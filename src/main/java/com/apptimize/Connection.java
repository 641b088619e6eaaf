package com.apptimize;

/** A socket to the live dashboard; it tells the session of its opening, each text frame and its closing. */
interface Connection {
    void connect(Session2 session);

    void send(String text);

    void close();
}
