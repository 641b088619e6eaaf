package com.apptimize;

/** Where the dashboard session (Session2) is: no connection, connecting, connected. */
enum State {
    PENDING, LOADING, LOADED
}
