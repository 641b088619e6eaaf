/*
 * Tests that a config's visual changes reach Android views, run under Robolectric. Most tests wrap
 * one text change aimed at the view with id 42 in an ImageBatch and hand it to the Dispatcher.
 * They then show a layout of two TextViews with ids 42 and 7, both starting as "Hello", and idle
 * the main looper before checking which texts changed. Two tests check VersionTracker matching and
 * PropertyReader/ViewSnapshot on their own. The last one runs end to end: Apptimize.setup reads
 * metadata from a ServerStub, the activity's views change, and the tracked event appears in an
 * upload.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class ViewChangesTest {
    private SdkManager sdk;
    private Dispatcher dispatcher;
    /**
     * Counts runs of the countDone callbacks; JUnit makes a new test instance per test, so it
     * starts at 0 in each one.
     */
    private final AtomicInteger done = new AtomicInteger();

    @Before
    public void setUp() {
        sdk = new SdkManager(RuntimeEnvironment.getApplication(), getClass().getClassLoader());
        ActivityTracker tracker = new ActivityTracker();
        new Scheduler(sdk, tracker);
        // Events triggered through this sink are dropped; only the end-to-end test checks an
        // event, and it goes through Apptimize.setup instead.
        dispatcher = new Dispatcher(tracker, new EventSink() {
            @Override
            public void trigger(String eventName) {
            }
        });
        // changesWaitForAnActivityAndOnlyTheNewestConfigApplies builds its activity only after
        // both fetches and still expects the change on it, which relies on this dispatcher being
        // among the SdkManager's listeners.
        sdk.addListener(new ActivityLifecycleAdapter(dispatcher));
    }

    /**
     * The batch's version is what decides between two fetched batches: version 2 "New" beats
     * version 1 "Old" in the second test.
     */
    static ImageBatch batch(final int version, final SessionPayload payload) {
        return new ImageBatch() {
            public int getVersion() {
                return version;
            }

            public List<SessionPayload> getPayloads() {
                return Collections.singletonList(payload);
            }

            public List<Long> getIds() {
                return Collections.emptyList();
            }
        };
    }

    /** Sets the text of the TextViews with id 42 under the activity's content layout. */
    private ImageBatch textChange(int version, String text) throws Exception {
        // One binding setting the "text" property; the path's last key selects id 42, so the id-7
        // sibling from show must stay "Hello".
        Binding change = new ImageResponse(new JSONObject().put("key", "text").put("value", text));
        List<ViewKey> path = ViewKey.fromJson(new JSONArray("[{}, {}, {}, {\"id\": 42}]"));
        return batch(version, new SessionPayload(Collections.singletonList(change), path));
    }

    private BaseTask countDone() {
        return new BaseTask() {
            @Override
            public void run() {
                // Each fetch given this callback adds one when it completes, so done counts
                // finished fetches.
                done.incrementAndGet();
            }
        };
    }

    private static TextView text(Activity activity, int id) {
        TextView view = new TextView(activity);
        view.setId(id);
        view.setText("Hello");
        return view;
    }

    private static void idle() {
        // The tests call this after fetching or changing the layout and only then read the views,
        // since the work that applies changes is run from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout show(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(text(activity, 42));
        layout.addView(text(activity, 7));
        activity.setContentView(layout);
        // show idles once the content is set, and the second test asserts right after show without
        // idling again.
        idle();
        return layout;
    }

    @Test
    public void variantTextIsAppliedToTheViewAndToAViewAddedLater() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = show(activity);

        dispatcher.fetch(textChange(1, "Bye"), countDone());
        idle();
        assertEquals(1, done.get());
        assertEquals("Bye", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Hello", ((TextView) layout.getChildAt(1)).getText().toString());

        // A second id-42 view added after the change was applied; it too reads "Bye" after idle,
        // so the change keeps applying to matching views added later.
        TextView later = text(activity, 42);
        layout.addView(later);
        idle();
        assertEquals("Bye", later.getText().toString());
    }

    @Test
    public void changesWaitForAnActivityAndOnlyTheNewestConfigApplies() throws Exception {
        dispatcher.fetch(textChange(1, "Old"), countDone());
        dispatcher.fetch(textChange(2, "New"), countDone());
        // No activity exists yet and no idle has run, yet both callbacks have fired: completion
        // does not wait for an activity.
        assertEquals(2, done.get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = show(activity);
        assertEquals("New", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void theChildrenOfTheRootTrackerAreMatchedWithoutWeights() throws Exception {
        VersionTracker tracker = VersionTracker.empty();
        tracker.apply(textChange(1, "Bye").getPayloads());
        // down the change's path below the root
        for (String key : new String[] {"{}", "{}", "{\"id\": 42}"}) {
            // Each key string is parsed as a one-element array and its only ViewKey taken; the
            // three steps follow the last three of textChange's four keys.
            tracker = tracker.matchingChildren(ViewKey.fromJson(new JSONArray("[" + key + "]")).get(0),
                    new NullValueSource());
        }
        assertEquals(1, tracker.allBindings().size());
    }

    @Test
    public void propertiesAreReadAndWrittenInTheirJsonForm() throws Exception {
        // Built but not set up: the activity only serves as the views' context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TextView view = text(activity, 42);
        PropertyReader reader = new PropertyReader();
        OverrideKey<?, ?, ?> id = reader.findKey(view, "id");
        // Values are read in their JSON form: id as the number 42, text as a string, and enabled
        // as a boolean.
        assertEquals(42, id.read(view));
        reader.findKey(view, "text").write(view, "Bye");
        assertEquals("Bye", reader.findKey(view, "text").read(view));
        reader.findKey(view, "enabled").write(view, false);
        assertEquals(false, view.isEnabled());
        // findKey gives null both for a name with no property and for "lineCount".
        assertNull(reader.findKey(view, "nothing"));
        assertNull(reader.findKey(view, "lineCount"));
        // An override map holding id → 5 makes the snapshot resolve "id" to 5 rather than the
        // view's own 42.
        assertTrue(new ViewSnapshot(reader, view, Collections.<OverrideKey<?, ?, ?>, Object>singletonMap(id, 5))
                .resolve("id").equals(5));
    }

    /** A payload flag: one change of the view with the id under the activity's content layout. */
    private static JSONObject payloadFlag(int id, JSONObject change) throws Exception {
        JSONObject payload = new JSONObject().put("", new JSONArray("[{}, {}, {}, {\"id\": " + id + "}]"))
                .put(change.getString("key"), change);
        return new JSONObject().put("type", "payload").put("payload", payload);
    }

    @Test
    public void theConfigsVisualChangesReachTheResumedActivityAndTrackTheirEvent() throws Exception {
        // These statics are cleared and the latch renewed so that the waits below see sdk go from
        // null to set and the count drop from 1 to 0 for this setup alone.
        Apptimize.sdk = null;
        Apptimize.killSwitch = null;
        Apptimize.metadataApplied = new CountDownLatch(1);
        JSONArray flags = new JSONArray()
                .put(payloadFlag(42, new JSONObject().put("key", "text").put("value", "Bye").put("event", "greeted")))
                .put(payloadFlag(7, new JSONObject().put("key", "visibility").put("value", View.GONE)));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "metadata.json");
        Files.write(file.toPath(), FacadeTest.metadata(flags).toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the stub take a free port; with no image folder, any image request would get
        // a 404.
        final ServerStub stub = ServerStub.start(0, file.toPath(), null);
        try {
            Properties settings = new Properties();
            settings.setProperty("", stub.url("/metadata"));
            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions(), settings);
            // Polling instead of asserting once: the activity is built only after sdk is set and
            // the latch has reached 0.
            UploadTest.settle(() -> Apptimize.sdk != null && Apptimize.metadataApplied.getCount() == 0);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final LinearLayout layout = show(activity);
            UploadTest.settle(() -> "Bye".equals(((TextView) layout.getChildAt(0)).getText().toString())
                    && layout.getChildAt(1).getVisibility() == View.GONE);
            // "greeted" is the event name of the id-42 text change, so the wait ends once an
            // upload body contains it.
            Apptimize.sendResults();
            UploadTest.settle(() -> stub.uploads().toString().contains("greeted"));
        } finally {
            // Stopping in finally frees the port even when a wait times out or an assertion fails.
            stub.stop();
        }
    }
}
