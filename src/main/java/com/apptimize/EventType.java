/*
 * A closed set of four diagnostic event kinds carrying no data.
 */
package com.apptimize;

/** Kinds of diagnostic event recorded through WorkQueue. */
public enum EventType {
    CONFIG_ERROR, DATA_ERROR, RESPONSE_LOADED, STATE_RESET
}
