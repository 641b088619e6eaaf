/*
 * Drives activities through Robolectric and checks what ForegroundTracker tells a listener. It
 * reports a resume when the app comes to the foreground, and one background event only after the
 * app has stayed paused or stopped for at least 600 ms. setUp builds a fresh environment, a config
 * cache that gates the tracker, and an SdkManager made by running ManagerInitTask on the test
 * thread. Each test then builds a tracker with the Recorder attached. The cases are a quick return
 * cancelling a pending background, a later pause re-arming the delay, replay of an activity shown
 * before the tracker existed, and silence once the kill switch lists this install.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Foreground and background of the app, as ForegroundTracker tells its listeners. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private Application app;
    private Environment env;
    private ApptimizeConfigCache gate;
    private SdkManager sdk;
    private final Recorder told = new Recorder();

    /**
     * The event list is synchronized and backgroundAt is volatile because awaitBackgroundMs polls
     * them from the test thread while the callbacks may arrive on another.
     */
    static class Recorder implements ActivityCallback {
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        volatile long backgroundAt;

        @Override
        public void onActivityResumed(Activity activity) {
            events.add(activity);
        }

        @Override
        public void onAppBackground() {
            backgroundAt = System.nanoTime();
            events.add("background");
        }

        /**
         * Polls every 10 ms for at most 500 rounds, about 5 s, and fails if no background event
         * came. Otherwise it returns milliseconds from since to the callback: a stop at t and a
         * callback at t plus 650 ms returns 650.
         */
        long awaitBackgroundMs(long since) throws InterruptedException {
            for (int i = 0; i < 500 && !events.contains("background"); i++) {
                Thread.sleep(10);
            }
            assertTrue(events.contains("background"));
            return (backgroundAt - since) / 1000000;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferencesTest.freshPreferences();
        env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
        gate = new ApptimizeConfigCache(app, env, false, true);
        AtomicReference<SdkManager> manager = new AtomicReference<SdkManager>();
        // Running the task directly fills the AtomicReference before tracker() is called, so the
        // tracker never receives a null manager.
        new ManagerInitTask(app, app, manager).run();
        sdk = manager.get();
    }

    private ForegroundTracker tracker() {
        ForegroundTracker tracker = new ForegroundTracker(sdk, env, gate);
        tracker.addListener(told);
        return tracker;
    }

    @Test
    public void backgroundIsToldOnceAfterTheDelayAndAQuickReturnCancelsIt() throws Exception {
        ForegroundTracker tracker = tracker();
        assertFalse(tracker.isForeground());
        // setup() creates, starts and resumes the activity, which the tracker reports as the
        // single resumed event.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tracker.isForeground());
        assertEquals(Arrays.<Object>asList(first.get()), told.events);

        long stoppedAt = System.nanoTime();
        // Stopping the only activity starts the delay; the background event must not arrive sooner
        // than 600 ms later, and it arrives only once.
        first.pause().stop();
        assertTrue(told.awaitBackgroundMs(stoppedAt) >= 600);
        assertFalse(tracker.isForeground());
        assertEquals(Arrays.<Object>asList(first.get(), "background"), told.events);

        // a quick return, then a move to another activity: still the foreground, told nothing more
        ActivityController<Activity> again = Robolectric.buildActivity(Activity.class).setup();
        // The recorded events show a resume is told only when the app returns from the background:
        // the resume after this quick pause and the third activity's resume add nothing.
        again.pause().resume().pause();
        Robolectric.buildActivity(Activity.class).setup();
        again.stop();
        // Waiting past the delay proves no background event was still pending once another
        // activity stayed shown.
        Thread.sleep(1000);
        assertTrue(tracker.isForeground());
        assertEquals(Arrays.<Object>asList(first.get(), "background", again.get()), told.events);
    }

    @Test
    public void aSecondStopReArmsTheDelay() throws Exception {
        tracker();
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        // The activity is paused, resumed, then paused again 300 ms later; the background still
        // comes at least 600 ms after the second pause, so the delay counts from the latest pause.
        shown.pause().resume();
        Thread.sleep(300);
        long stoppedAt = System.nanoTime();
        shown.pause();
        assertTrue(told.awaitBackgroundMs(stoppedAt) >= 600);
    }

    @Test
    public void anActivityShownBeforeTheTrackerIsReplayed() {
        // This activity is resumed before the tracker exists; idling the main looper lets the
        // tracker deliver it as a replayed resume.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        ForegroundTracker tracker = tracker();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.isForeground());
        assertEquals(Arrays.<Object>asList(shown), told.events);
    }

    @Test
    public void listenersAreNotToldOnceTheSdkIsTurnedOff() throws Exception {
        String installId = AppDeviceUtils.getStoredIdentifier(app, env);
        // Listing this install turns the gate off before the tracker is built, so the tracker
        // still follows the foreground but tells its listeners nothing.
        gate.applyServerConfig(new JSONObject().put("", new JSONArray().put(installId)));
        ForegroundTracker tracker = tracker();
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tracker.isForeground());
        assertEquals(Collections.emptyList(), told.events);
    }
}
