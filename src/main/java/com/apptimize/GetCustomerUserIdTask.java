/*
 * Runs a ReadCustomerUserIdTask through TaskScheduler.run under this class's tag; the result
 * arrives in the shared AtomicReference passed in by the caller.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the customer user id (ReadCustomerUserIdTask) into the given reference. */
final class GetCustomerUserIdTask extends BaseTask {
    static final String TAG = GetCustomerUserIdTask.class.getSimpleName();
    final AtomicReference<String> returnValue;

    GetCustomerUserIdTask(AtomicReference<String> returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        TaskScheduler.run(TAG, new ReadCustomerUserIdTask(this, returnValue));
    }
}
