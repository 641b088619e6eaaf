/*
 * Robolectric tests of ActivityTracker paired with a Scheduler built on a real SdkManager. Work
 * given to runWithActivity or runWhenActive is held until an activity is shown, then run on the
 * main looper's thread with that activity. Work from another thread is posted and runs only once
 * the main looper is idled. A pause without a new activity keeps posted work waiting. postCallback
 * and runOnViewThread tasks pass checkRunning.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ActivityTracker runs the SDK's work on the UI thread against the current activity, fed by Scheduler. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    private SdkManager sdk;
    private ActivityTracker tracker;

    /**
     * Records the activity and then the calling thread, so each run adds two entries in that
     * order.
     */
    static class Seen extends ActivityListener {
        /**
         * Synchronized because callbacks may come from threads other than the test's.
         */
        final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());

        @Override
        public void onActivityChanged(Activity activity) {
            seen.add(activity);
            seen.add(Thread.currentThread());
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<SdkManager> manager = new AtomicReference<SdkManager>();
        // Running the init task directly on this thread fills the reference with the SdkManager.
        new ManagerInitTask(app, app, manager).run();
        sdk = manager.get();
        // A fresh tracker, not the SDK's own, so each test starts with no current activity.
        tracker = new ActivityTracker();
    }

    /**
     * Runs everything posted to the main looper, which is where the tracker's UI work goes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joining means the call on the other thread has finished posting before the test idles or
     * asserts.
     */
    private void fromWorker(final Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        worker.join();
    }

    @Test
    public void workRunsOnTheUiThreadAgainstTheCurrentActivityAndWaitsUntilOneIsShown() throws Exception {
        // Creating the Scheduler links the tracker to activity changes.
        new Scheduler(sdk, tracker);
        Seen early = new Seen();
        tracker.runWithActivity(early);
        idle();
        // No activity has been shown yet, so even after idling the work has not run.
        assertEquals(Collections.emptyList(), early.seen);

        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        Thread ui = Looper.getMainLooper().getThread();
        // Showing an activity releases the held work, and it ran on the main looper's thread with
        // that activity.
        assertEquals(Arrays.<Object>asList(shown, ui), early.seen);

        final Seen posted = new Seen();
        fromWorker(new Runnable() {
            @Override
            public void run() {
                // Called off the UI thread, so the work is posted instead of being run in place.
                tracker.runWithActivity(posted);
            }
        });
        idle();
        // Seen again after idling: current activity and UI thread.
        assertEquals(Arrays.<Object>asList(shown, ui), posted.seen);
    }

    @Test
    public void workPostedForAnActivityThatPausedWaitsForTheNextOne() throws Exception {
        new Scheduler(sdk, tracker);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        idle();
        final Seen posted = new Seen();
        fromWorker(new Runnable() {
            @Override
            public void run() {
                tracker.runWithActivity(posted);
            }
        });
        // The activity pauses after the work was posted but before the looper runs it.
        first.pause();
        idle();
        // With the paused activity no longer current, idling runs nothing.
        assertEquals(Collections.emptyList(), posted.seen);

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        // The held work gets the next activity shown.
        assertEquals(next, posted.seen.get(0));
    }

    @Test
    public void anActivityShownBeforeTheSchedulerBecomesCurrent() {
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        // The Scheduler is created after the activity is already resumed, yet still picks it up as
        // current.
        new Scheduler(sdk, tracker);
        idle();
        Seen seen = new Seen();
        tracker.runWithActivity(seen);
        // Asserted with no idle in between: called on the UI thread with a current activity,
        // runWithActivity runs the work at once.
        assertEquals(shown, seen.seen.get(0));
    }

    @Test
    public void aTaskToRunWhenActiveWaitsForAnActivityAndRunsAtOnceWithOne() {
        new Scheduler(sdk, tracker);
        final List<String> ran = new ArrayList<String>();
        tracker.runWhenActive(new BaseTask() {
            @Override
            public void run() {
                ran.add("held");
            }
        });
        // No activity yet, so the task is held.
        assertEquals(Collections.emptyList(), ran);
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        // Idling after an activity is shown runs the held task.
        assertEquals(Arrays.asList("held"), ran);

        tracker.runWhenActive(new BaseTask() {
            @Override
            public void run() {
                ran.add("now");
            }
        });
        // With an activity now active, the second task runs during the call itself, with no idle
        // needed.
        assertEquals(Arrays.asList("held", "now"), ran);
    }

    @Test
    public void callbacksAndViewWorkRunAsTheTrackersWork() throws Exception {
        final List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        final CountDownLatch done = new CountDownLatch(2);
        for (final String name : new String[] {"a", "b"}) {
            // Both callbacks are awaited without idling the main looper, so they run without the
            // main looper being idled, and in the order they were posted.
            tracker.postCallback(new BaseTask() {
                @Override
                public void run() {
                    // Called from inside the task, so the test fails if checkRunning throws there.
                    tracker.checkRunning();
                    ran.add(name);
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.<Object>asList("a", "b"), ran);

        final View view = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        fromWorker(new Runnable() {
            @Override
            public void run() {
                // Posted from a worker thread so the task must travel to the view's thread.
                tracker.runOnViewThread(view, new BaseTask() {
                    @Override
                    public void run() {
                        tracker.checkRunning();
                        ran.add(Thread.currentThread());
                    }
                });
            }
        });
        idle();
        // Index 2 follows "a" and "b"; the view task ran on the main looper thread.
        assertSame(Looper.getMainLooper().getThread(), ran.get(2));
    }
}
