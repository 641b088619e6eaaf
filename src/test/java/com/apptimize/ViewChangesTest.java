package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewChangesTest {
    private SdkManager sdk;
    private Dispatcher dispatcher;
    private final AtomicInteger done = new AtomicInteger();

    @Before
    public void setUp() {
        sdk = new SdkManager(RuntimeEnvironment.getApplication(), getClass().getClassLoader());
        ActivityTracker tracker = new ActivityTracker();
        new Scheduler(sdk, tracker);
        dispatcher = new Dispatcher(tracker, new EventSink() {
            @Override
            public void trigger(String eventName) {
            }
        });
        sdk.addListener(new ActivityLifecycleAdapter(dispatcher));
    }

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
        Binding change = new ImageResponse(new JSONObject().put("key", "text").put("value", text));
        List<ViewKey> path = ViewKey.fromJson(new JSONArray("[{}, {}, {}, {\"id\": 42}]"));
        return batch(version, new SessionPayload(Collections.singletonList(change), path));
    }

    private BaseTask countDone() {
        return new BaseTask() {
            @Override
            public void run() {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout show(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(text(activity, 42));
        layout.addView(text(activity, 7));
        activity.setContentView(layout);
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

        TextView later = text(activity, 42);
        layout.addView(later);
        idle();
        assertEquals("Bye", later.getText().toString());
    }

    @Test
    public void changesWaitForAnActivityAndOnlyTheNewestConfigApplies() throws Exception {
        dispatcher.fetch(textChange(1, "Old"), countDone());
        dispatcher.fetch(textChange(2, "New"), countDone());
        assertEquals(2, done.get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = show(activity);
        assertEquals("New", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void propertiesAreReadAndWrittenInTheirJsonForm() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TextView view = text(activity, 42);
        PropertyReader reader = new PropertyReader();
        OverrideKey<?, ?, ?> id = reader.findKey(view, "id");
        assertEquals(42, id.read(view));
        reader.findKey(view, "text").write(view, "Bye");
        assertEquals("Bye", reader.findKey(view, "text").read(view));
        reader.findKey(view, "enabled").write(view, false);
        assertEquals(false, view.isEnabled());
        assertNull(reader.findKey(view, "nothing"));
        assertNull(reader.findKey(view, "lineCount"));
        assertTrue(new ViewSnapshot(reader, view, Collections.<OverrideKey<?, ?, ?>, Object>singletonMap(id, 5))
                .resolve("id").equals(5));
    }
}
