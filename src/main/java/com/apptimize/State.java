/*
 * Three plain constants with no fields, so comparisons are by identity.
 */
package com.apptimize;

/** Where the dashboard session (DashboardSession) is: no connection, connecting, connected. */
enum State {
    PENDING, LOADING, LOADED
}
