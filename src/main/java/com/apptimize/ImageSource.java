/*
 * A contract for an object whose copies are compared by checksum; runPending does nothing unless
 * an implementation overrides it.
 */
package com.apptimize;

/**
 * An object the app's processes keep in step: its checksum tells whether two copies agree.
 */
public interface ImageSource {
    long getChecksum();

    void start();

    void stop();

    /** Reports this copy's checksum to the other processes. */
    void pushChecksum();

    /** Runs what a change leaves to do (e.g. persisting it); called after a change is applied. */
    default void runPending() {
    }
}
