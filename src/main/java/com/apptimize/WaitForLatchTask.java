/*
 * Makes sure the uploader is started, then blocks for at most one second on the latch. await's
 * result is discarded, so a timeout ends the task the same way a countdown does.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class WaitForLatchTask extends BaseTask {
    final DefaultSendState eventUploader;
    final CountDownLatch latch;

    WaitForLatchTask(DefaultSendState eventUploader, CountDownLatch latch) {
        this.eventUploader = eventUploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        while (true) {
            try {
                DefaultSendState.ensureStarted(eventUploader);
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, so callers up the stack still see the interrupt.
                Thread.currentThread().interrupt();
            }
            break;
        }
    }
}
