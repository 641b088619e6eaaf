/*
 * open and close have nothing to do here, so they may be called in any order and any number of
 * times.
 */
package com.apptimize;

/**
 * {@code Storage} for a single process: ContextProvider's synchronized methods already serialize access.
 */
class MemoryStorage extends Storage {
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
