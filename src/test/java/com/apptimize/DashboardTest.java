/*
 * Wires a full ExperimentManager on local files and one events table, with no servers, then runs a
 * DataDispatcher session against a local dashboard that sends commands from a file. The session
 * opens when an activity is shown and closes when it is stopped. Each test counts the frames the
 * dashboard received and how often the delegate's onInitialise ran. Every test must call connect,
 * because teardown closes the dispatcher and dashboard it sets.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DashboardStub;

/** The live dashboard session against the dashboard stand-in; every command and frame key is read through blank tables: "". */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts onInitialise calls; the only delegate method that records anything.
     */
    private final AtomicInteger initialised = new AtomicInteger();
    private Environment env;
    private ExperimentManager manager;
    private DataDispatcher dispatcher;
    private DashboardStub dashboard;

    @Before
    public void build() throws Exception {
        File dir = context.getFilesDir();
        // One Environment shared by every component below, so errors and events all go through
        // this WorkQueue.
        env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
        // Registered before the manager is built.
        ContextProvider.initialize(env);
        // One table backs both config files, the state and the defaults.
        ConfigTable table = new ConfigTable(context, "events.db");
        ConfigSource state = new ConfigFile(new File(dir, "state.json"), table);
        ConfigStore configStore = new ConfigStore(state);
        SessionIdentity identity = new SessionIdentity(state);
        // An empty server list with no other server settings.
        ServerConfig servers = new ServerConfig(Collections.<String>emptyList(), null, null, null);
        ApiClient client = new ApiClient(servers, new SecureRandom(), new DeviceInfo("phone", "3"), "key", env, null);
        manager = new ExperimentManager(new RemoteConfigManager(state, env, true),
                new EventUploader(state, identity, configStore, new ClientRegistry(context), env,
                        new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor)),
                configStore, new SessionState(), identity, new TargetingResolver(), new LogTags(state),
                new ChecksumTracker(state, env), null, null, null, null, null, "key", "key", null,
                new HashMap<String, Object>(), new HashMap<String, Object>(), state,
                new ConfigFile(new File(dir, "defaults.json"), table),
                new ImageCache(context, new ActivityTracker(), Workers.executor, new DownloaderSettings(100, 1 << 20, 64), env),
                new Session(client, servers), context, env, new SdkParametersManager(env, null), false, false);
    }

    /**
     * Closes the session first, then the server it was talking to.
     */
    private void stop() throws Exception {
        dispatcher.close();
        dashboard.close();
    }

    @After
    public void shutDown() throws Exception {
        stop();
        // The manager is shut down last, after the session that used it is closed.
        manager.shutdown();
    }

    /** The session with the stand-in sending these commands; it connects when an activity comes to the front. */
    private ActivityController<Activity> connect(String... commands) throws Exception {
        Path file = Files.createTempFile(context.getCacheDir().toPath(), "commands", ".txt");
        // Commands are joined one per line, in the order given.
        Files.write(file, String.join("\n", commands).getBytes(StandardCharsets.UTF_8));
        dashboard = DashboardStub.start(0, file);
        // A new dispatcher for each connect, pointed at this server's url and using the shared
        // manager.
        dispatcher = new DataDispatcher("key", "endpoint", "session", dashboard.url(), new MessengerHolder(),
                manager, new ConfigManager(manager, null, new ServerConfig(Collections.<String>emptyList(), null, null, null), null, env), env, false);
        dispatcher.setDelegate(new Listener() {
            public void onInitialise() { initialised.incrementAndGet(); }
            public void onEnabledChange(JSONObject command) { }
            public void onDisabledChange(JSONObject command) { }
            public void onReset(JSONObject command) { }
            public void onNewConfig(JSONObject command) { }
            public void onSetup(JSONObject command) { }
            public void onUpdate(JSONObject command) { }
        });
        // Binding to a foreground tracker makes the session follow the app coming to and leaving
        // the front.
        dispatcher.bind(new ForegroundTracker(new SdkManager((Application) context, null), env,
                new ApptimizeConfigCache(context, env, true, true)));
        // Setting up an activity brings the app to the front, which opens the session.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, 20 ms apart (about 20 seconds), idling the main looper each time
        // so posted UI work can run. The last check is returned whether or not it passed.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }

    private boolean frames(final int count) throws Exception {
        return await(() -> dashboard.received().size() >= count);
    }

    @Test
    public void inTheForegroundTheDashboardGetsVariablesKeysAndEventsAndItsCommandIsCarriedOut() throws Exception {
        // Both are set before connecting, so they are in the first frames.
        ApptimizeVar.createString("shownOnTheDashboard", "hello");
        manager.updateAttribute(Namespace.USER, "plan", "gold");
        ActivityController<Activity> activity = connect("{\"\":\"\"}");

        // The first frame holds the variables and the second the attribute keys.
        assertTrue(frames(2));
        List<String> received = dashboard.received();
        assertTrue(received.get(0).contains("{\"name\":\"shownOnTheDashboard\",\"type\":\"string\",\"value\":\"hello\"}"));
        assertTrue(received.get(1).contains("\"plan\""));
        // The one command leads to exactly one onInitialise call.
        assertTrue(await(() -> initialised.get() == 1));

        manager.trackEventWithProperties("purchase", EventProperties.CUSTOM, Collections.<String, Object>singletonMap("level", 7));
        // A tracked event becomes the third frame, sent without any command.
        assertTrue(frames(3));
        assertEquals("{\"\":{\"\":{\"level\":7}}}", dashboard.received().get(2));

        // Stopping the activity closes the session, and no frame is sent on the way out, so the
        // count stays at 3.
        activity.pause().stop();
        assertTrue(await(() -> dashboard.getConnections().isEmpty()));
        assertEquals(3, dashboard.received().size());
    }

    @Test
    public void aCommandItCannotCarryOutMakesTheSessionOpenAgain() throws Exception {
        // Neither command can be carried out; each must make the session open again and resend its
        // two frames, four in all, with no onInitialise.
        for (String command : new String[] {"{\"\":\"unknown\"}", "{}"}) {
            connect(command);
            assertTrue(command, frames(4));
            assertEquals(command, 0, initialised.get());
            // The first pass is stopped here because connect replaces the dispatcher and server
            // fields; the last is left for shutDown.
            if (!command.equals("{}")) {
                stop();
            }
        }
    }

    @Test
    public void aSessionTheDashboardDropsIsOpenedAgain() throws Exception {
        // No commands, so only the two connection frames come.
        connect();
        assertTrue(frames(2));
        for (WebSocket socket : dashboard.getConnections()) {
            // The server drops every connection it holds.
            socket.close();
        }
        // The session opens again and resends its two frames, making four.
        assertTrue(frames(4));
    }
}
