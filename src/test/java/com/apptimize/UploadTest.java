/*
 * Drives EventUploader and ExperimentManager against a ServerStub. Sdk wires the SDK's objects as
 * setup does, over one shared ConfigFile state and a ConfigTable database, and load fetches
 * metadata through ConfigManager. The first test stores events while the stub is down, then
 * restarts it on the same port and checks that each entry is uploaded once. The second checks that
 * stored entries survive draining until writeEvents hands them over. ProcessHubTest reuses settle
 * and names.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The SDK's parts as its setup joins them, against the given servers. */
    static final class Sdk {
        final Environment env = NetworkTest.env();
        final SdkParametersManager parameters = new SdkParametersManager(env, null);
        final EventUploader uploader;
        final ExperimentManager manager;
        final ApptimizeConfigCache killSwitch;
        final ConfigManager fetch;

        Sdk(Context context, ServerConfig servers) {
            // ContextProvider is initialized first, with the same env that every part below
            // shares.
            ContextProvider.initialize(env);
            File dir = context.getFilesDir();
            ConfigTable table = new ConfigTable(context, "entries.db");
            // One state and one table back the uploader, identity, store and manager, so what one
            // of them writes the others read.
            ConfigSource state = new ConfigFile(new File(dir, "state.json"), table);
            ConfigStore store = new ConfigStore(state);
            SessionIdentity identity = new SessionIdentity(state);
            uploader = new EventUploader(state, identity, store, new ClientRegistry(context), env,
                    new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor));
            ApiClient client = new ApiClient(servers, new SecureRandom(), new DeviceInfo("phone", "3"), "key", env, null);
            manager = new ExperimentManager(new RemoteConfigManager(state, env, true), uploader, store, new SessionState(),
                    identity, new TargetingResolver(), new LogTags(state), new ChecksumTracker(state, env), null, null,
                    null, null, null, "key", "key", null, new HashMap<String, Object>(), new HashMap<String, Object>(),
                    state, new ConfigFile(new File(dir, "defaults.json"), table),
                    new ImageCache(context, new ActivityTracker(), Workers.executor, new DownloaderSettings(100, 1 << 20, 64), env),
                    new Session(client, servers), context, env, parameters, false, false);
            killSwitch = new ApptimizeConfigCache(context, env, true, true);
            // The manager and the ConfigManager refer to each other: the manager is built first,
            // then it gets fetch as its delegate.
            fetch = new ConfigManager(manager, client, servers, killSwitch, env);
            manager.setDelegate(fetch);
        }

        /** Fetches the metadata and waits until the manager has it. */
        void load() throws Exception {
            fetch.reload();
            settle(() -> manager.getCurrentState() != null);
        }
    }

    /** Runs the main looper until done holds (20 s at the most). */
    static void settle(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of a 20 ms sleep and a main looper idle, about 20 s, then fails with
        // timed out if done still returns false.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    static List<String> names(JSONArray entries) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            // optString gives an empty part for a missing field, as in the STARTUP entry the
            // second test expects.
            JSONObject entry = entries.optJSONObject(i);
            names.add(entry.optString("type") + " " + entry.optString("name"));
        }
        return names;
    }

    @Test
    public void trackedEventAndMetricReachTheServerOnceAndAFailedUploadIsSentAgain() throws Exception {
        File metadata = new File(app.getFilesDir(), "metadata.json");
        // One variant, id 21 of test 9, which is just enough metadata for load to produce a
        // current state.
        Files.write(metadata.toPath(), ("{\"version\": 1, \"children\": [{\"node\": \"variant\", \"id\": 21, \"testId\": 9,"
                + " \"name\": \"exp\", \"label\": \"B\", \"cycle\": 1, \"flags\": []}]}").getBytes(StandardCharsets.UTF_8));
        ServerStub stub = ServerStub.start(0, metadata.toPath(), null);
        Sdk sdk = new Sdk(app, new ServerConfig(Collections.singletonList(stub.url("/metadata")), stub.url("/upload"),
                null, null));
        sdk.load();
        // With the stub stopped, the next upload fails, so the two events have to stay stored.
        stub.stop();

        sdk.manager.trackSimpleEvent("signup");
        sdk.manager.trackMetricValue("revenue", 9.5);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.manager.uploadResults();
        // drainStoredEvents leaves the entries in place, as the second test checks, so both events
        // are still listed after the failed upload.
        List<String> kept = names(new JSONArray(sdk.uploader.drainStoredEvents()));
        assertTrue(kept.toString(), kept.contains("CUSTOM_EVENT signup") && kept.contains("CUSTOM_EVENT revenue"));

        // Restarting on the same port lets the URLs configured in Sdk reach the new stub.
        stub = ServerStub.start(stub.port(), metadata.toPath(), null);
        sdk.manager.uploadResults();
        sdk.manager.uploadResults();
        // The second upload holds none of the kept entries, so each entry goes up only once.
        assertTrue(Collections.disjoint(kept, names(new JSONObject(stub.uploads().get(1)).getJSONArray("events"))));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray events = new JSONObject(stub.uploads().get(0)).getJSONArray("events");
        List<String> sent = names(events);
        assertTrue(sent.toString(), sent.containsAll(kept));
        assertEquals(9.5, events.getJSONObject(sent.indexOf("CUSTOM_EVENT revenue")).getJSONObject("attributes")
                .getDouble(""), 0);
        // After the successful upload and idle, nothing remains stored.
        assertEquals(0, sdk.uploader.countStoredEvents());
        sdk.manager.shutdown();
        stub.stop();
    }

    @Test
    public void entriesStayStoredUntilTheServerHasThem() throws Exception {
        // No metadata URLs and no upload URL, so this Sdk never contacts a server.
        EventUploader uploader = new Sdk(app, new ServerConfig(Collections.<String>emptyList(), null, null, null)).uploader;
        uploader.updateSession("user-7");
        uploader.sendCustomEvent("tap", EventProperties.CUSTOM, Collections.<String, Object>singletonMap("value", 2.5));
        uploader.sendMapEvent("profile", Collections.<String, Object>singletonMap("age", 30));
        shadowOf(Looper.getMainLooper()).idle();
        // Three entries: the two sent here plus a STARTUP entry, which drains after them.
        assertEquals(3, uploader.countStoredEvents());

        List<JSONObject> posted = uploader.drainStoredEvents();
        assertEquals("[CUSTOM_EVENT tap, ATTRIBUTE_EVENT profile, STARTUP ]", names(new JSONArray(posted)).toString());
        JSONObject tap = posted.get(0);
        assertEquals("user-7", tap.getString("userId"));
        assertEquals("custom", tap.getString("payload"));
        assertEquals(2.5, tap.getJSONObject("attributes").getDouble("value"), 0);
        // A second drain returns the same list, so draining does not delete anything.
        assertEquals(posted.toString(), uploader.drainStoredEvents().toString());

        // late is stored after the drain; the assert shows writeEvents for the drained list
        // removes only those entries and leaves late.
        uploader.sendCustomEvent("late", EventProperties.CUSTOM, null);
        uploader.writeEvents(posted, (HttpURLConnection) new URL("http://127.0.0.1/upload").openConnection());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[CUSTOM_EVENT late]", names(new JSONArray(uploader.drainStoredEvents())).toString());
    }
}
