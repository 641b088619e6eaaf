/*
 * Checks the Environment's run guard. A second begin on the same thread throws
 * IllegalStateException, while another thread can begin and see isRunning true. A task passed to
 * addPending while running waits for finish, runs there exactly once, and is not run again by a
 * later begin/finish pair.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void reentryIsRefusedAndPendingTasksRunOnceAfterFinish() throws Exception {
        final Environment dispatcher = new Environment(new WorkQueue(),
                new DataStore(new SchedulerFactory()), new Tracker());
        final AtomicInteger runs = new AtomicInteger();
        dispatcher.begin();
        try {
            dispatcher.begin();
            fail("second begin on one thread");
        } catch (IllegalStateException expected) {
        }
        // A one-element array lets the anonymous Runnable store a result that the test thread
        // reads after join, and join makes that write visible to it.
        final boolean[] otherThreadRunning = new boolean[1];
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatcher.begin();
                otherThreadRunning[0] = dispatcher.isRunning();
                dispatcher.finish();
            }
        });
        other.start();
        other.join();
        assertTrue(otherThreadRunning[0]);

        dispatcher.addPending(new BaseTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        assertEquals(0, runs.get());
        dispatcher.finish();
        assertEquals(1, runs.get());

        // An empty begin/finish pair must run nothing, so the pending task was dropped once it had
        // run.
        dispatcher.begin();
        dispatcher.finish();
        assertEquals(1, runs.get());
    }
}
