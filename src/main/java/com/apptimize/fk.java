package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the customer user id (s_) into the given reference. */
final class fk extends BaseTask {
    static final String TAG = fk.class.getSimpleName();
    final AtomicReference<String> returnValue;

    fk(AtomicReference<String> returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        TaskScheduler.run(TAG, new s_(this, returnValue));
    }
}
