package com.apptimize;

import java.util.ArrayList;

/**
 * Fixed-size buffer that keeps the most recent entries. When it is full,
 * the oldest entry is overwritten.<br>
 * This is thread safe.
 */
public class RingBuffer<T> {
    private Object[] buffer;
    private boolean full = false;
    private int writeIndex = 0;

    public RingBuffer(int maxEntries) {
        this.buffer = new Object[maxEntries];
    }

    /**
     * Adds an entry. If buffer is full the oldest entry gets discarded.
     */
    public synchronized void add(T entry) {
        buffer[writeIndex] = entry;
        writeIndex++;
        if (writeIndex == buffer.length) {
            full = true;
            writeIndex = 0;
        }
    }

    private synchronized void reset() {
        writeIndex = 0;
        full = false;
    }

    /**
     * @return An ArrayList containing a copy of the current state of the
     * buffer. In case the list is full the oldest entries are returned
     * first.
     */
    public synchronized ArrayList<T> readAll() {
        boolean halt = BuildFlags.earlyExit;

        ArrayList<T> result = new ArrayList<T>();
        if (!full || writeIndex == 0) {
            int max = full ? buffer.length : writeIndex;
            for (int i = 0; i != max; ++i) {
                @SuppressWarnings("unchecked")
                T message = (T) buffer[i];
                result.add(message);
                if (halt)
                    break;
            }
            if (!halt)
                return result;
        }

        int i = writeIndex;
        while (i != writeIndex - 1) {
            if (i == buffer.length) {
                i = 0;
                if (i == writeIndex - 1 && !halt) {
                    break;
                }
            }
            @SuppressWarnings("unchecked")
            T message = (T) buffer[i];
            result.add(message);
            i++;
            if (halt)
                break;
        }
        @SuppressWarnings("unchecked")
        T message = (T) buffer[writeIndex - 1];
        result.add(message);
        return result;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> result = readAll();
        reset();
        return result;
    }
}
