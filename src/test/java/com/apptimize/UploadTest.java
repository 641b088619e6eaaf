package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static EventUploader uploader(Context app, TaskDispatcher2 env) {
        ConfigTable table = new ConfigTable(app, "entries.db");
        ConfigSource source = new ConfigFile(new File(app.getFilesDir(), "state.json"), table);
        return new EventUploader(source, new SessionIdentity(source), new ConfigStore(source), new ClientRegistry(app),
                env, new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor));
    }

    static List<String> types(List<JSONObject> entries) {
        List<String> types = new ArrayList<String>();
        for (JSONObject entry : entries) {
            types.add(entry.optString("type") + " " + entry.optString("name"));
        }
        return types;
    }

    @Test
    public void entriesStayStoredUntilTheServerHasThem() throws Exception {
        EventUploader uploader = uploader(app, NetworkTest.env());
        uploader.updateSession("user-7");
        uploader.sendCustomEvent("tap", EventProperties.CUSTOM, Collections.<String, Object>singletonMap("value", 2.5));
        uploader.sendMapEvent("profile", Collections.<String, Object>singletonMap("age", 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, uploader.countStoredEvents());

        List<JSONObject> posted = uploader.drainStoredEvents();
        assertEquals("[CUSTOM_EVENT tap, ATTRIBUTE_EVENT profile, STARTUP ]", types(posted).toString());
        JSONObject tap = posted.get(0);
        assertEquals("user-7", tap.getString("userId"));
        assertEquals("custom", tap.getString("payload"));
        assertEquals(2.5, tap.getJSONObject("attributes").getDouble("value"), 0);
        assertEquals(types(posted), types(uploader.drainStoredEvents()));

        uploader.sendCustomEvent("late", EventProperties.CUSTOM, null);
        uploader.writeEvents(posted, (HttpURLConnection) new URL("http://127.0.0.1/upload").openConnection());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[CUSTOM_EVENT late]", types(uploader.drainStoredEvents()).toString());
    }
}
