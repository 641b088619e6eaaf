/*
 * Holds one timestamped record: a name, two counters starting at zero, and a TraceEntry array
 * sized by EventTracer.maxDepth at construction. toString prints the timestamp and both counters.
 */
package com.apptimize;

class TimedSample {

    TimedSample(EventTracer owner, long timestamp, String willDebugOutput) {
        this.owner = owner;
        this.countA = 0;
        this.countB = 0;
        // The array length is fixed by maxDepth at construction and does not follow later changes
        // to it.
        this.samples = new TraceEntry[EventTracer.maxDepth];
        this.timestamp = timestamp;
        this.name = willDebugOutput;
    }

    @Override
    public String toString() {
        return this.timestamp + " " + this.countA + " " + this.countB;
    }

    long timestamp;
    String name;
    int countA;
    int countB;
    TraceEntry[] samples;
    final EventTracer owner;
}
