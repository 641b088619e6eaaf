/*
 * Task that stores Apptimize.env's tracker in the given AtomicReference, so another thread can
 * read it after the task runs.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ReadTrackerTask extends BaseTask {
    
    ReadTrackerTask(AtomicReference returnValue) {
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        this.returnValue.set(Apptimize.env.getTracker());
    }
    
    final AtomicReference returnValue;
}
