/*
 * Drives an ExperimentManager wired with real collaborators against a local ServerStub, checking
 * variable reads, code-block runs, attribute updates and enrolment callbacks. build writes a
 * version 1 config to metadata.json and starts the stub on it. It then assembles the Environment,
 * storage, uploader, API client and session, builds the manager, and finally joins manager and
 * ConfigManager through setDelegate. Every listener appends a string to told, so tests assert the
 * exact sequence of callbacks. load counts the "processed" entries in told to know when a config
 * has been fully applied.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

/** ExperimentManager built as the SDK's setup builds it, fed configs as the config fetch hands them on. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    private final List<String> told = new ArrayList<String>();
    private Environment env;
    private ServerStub stub;
    private ConfigManager fetch;
    private ExperimentManager manager;
    private SessionIdentity identity;

    @Before
    public void build() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        File metadata = new File(dir, "metadata.json");
        Files.write(metadata.toPath(), config(1, 1).toString().getBytes(StandardCharsets.UTF_8));
        stub = ServerStub.start(0, metadata.toPath(), dir.toPath());
        env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
        ContextProvider.initialize(env);
        // state and defaults are two ConfigFile sources over the same ConfigTable; state is the
        // one shared by the config store, identity, uploader and manager.
        ConfigTable table = new ConfigTable(context, "events.db");
        ConfigSource state = new ConfigFile(new File(dir, "state.json"), table);
        ConfigSource defaults = new ConfigFile(new File(dir, "defaults.json"), table);
        ConfigStore configStore = new ConfigStore(state);
        identity = new SessionIdentity(state);
        EventUploader uploader = new EventUploader(state, identity, configStore, new ClientRegistry(context), env,
                new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor));
        ServerConfig servers = new ServerConfig(Collections.singletonList(stub.url("/metadata")), stub.url("/upload"),
                null, null);
        ApiClient client = new ApiClient(servers, new SecureRandom(), new DeviceInfo("phone", "3"), "key", env, null);
        Session session = new Session(client, servers);
        // Each run is logged as test/variant, then the second callback argument, then " not
        // recorded" when userHasParticipated is false. So "exp/B YES" means a participated run of
        // variant B whose second argument printed as YES.
        Apptimize.OnTestRunListener runs = (info, first) -> told.add(info.getTestName() + "/"
                + info.getEnrolledVariantName() + " " + first + (info.userHasParticipated() ? "" : " not recorded"));
        // This listener is the signal load waits on: every applied config adds one "processed"
        // entry.
        List<Apptimize.OnExperimentsProcessedListener> processed = Collections.singletonList(() -> told.add("processed"));
        manager = new ExperimentManager(new RemoteConfigManager(state, env, true), uploader, configStore,
                new SessionState(), identity, new TargetingResolver(), new LogTags(state),
                new ChecksumTracker(state, env), null, runs, null, processed, null, "key", "key", null,
                new HashMap<String, Object>(Collections.singletonMap("plan", "free")),
                new HashMap<String, Object>(Collections.singletonMap("screen", "home")), state, defaults,
                new ImageCache(context, new ActivityTracker(), Workers.executor, new DownloaderSettings(100, 1 << 20, 64), env),
                session, context, env, new SdkParametersManager(env, null), false, false);
        // ConfigManager takes the manager and the manager takes ConfigManager as its delegate, so
        // the cycle is closed with setDelegate once both exist.
        fetch = new ConfigManager(manager, client, servers, new ApptimizeConfigCache(context, env, true, true), env);
        manager.setDelegate(fetch);
    }

    @After
    public void shutDown() {
        manager.shutdown();
        stub.stop();
    }

    /** A config of one test (id 9) whose variant 21, cycle `cycle`, sets a string and picks a code block. */
    private static JSONObject config(int version, int cycle) throws JSONException {
        // A "string" flag becomes a value read through getVariable; a "method" flag becomes a
        // TestMethodSpec whose method name, fastCheckout, is what runExperiment runs and reports.
        JSONArray flags = new JSONArray()
                .put(new JSONObject().put("type", "string").put("name", "title").put("value", "Hi"))
                .put(new JSONObject().put("type", "method").put("name", "checkout").put("value", "fastCheckout"));
        // The code-block test loads cycle 1 and then cycle 2, and expects the change of cycle to
        // make the next run count as a first run again.
        JSONObject variant = new JSONObject().put("node", "variant").put("id", 21).put("testId", 9).put("name", "exp")
                .put("label", "B").put("cycle", cycle).put("flags", flags);
        return new JSONObject().put("version", version).put("children", new JSONArray().put(variant));
    }

    /** Hands a config to the manager as the config fetch does (null: fetch it from the server). */
    private void load(JSONObject config) throws Exception {
        // The count is taken before the hand-over, so the wait below ends only when this load has
        // been applied and not on an earlier one.
        final int before = processed();
        if (config == null) {
            // reload makes ConfigManager fetch from the stub's /metadata URL, which serves the
            // config(1, 1) written in build.
            fetch.reload();
        } else {
            // This skips the network: the parsed store goes straight onto the manager's queue, the
            // same way the fetch path passes it on.
            manager.queueEvent(VariantStore.fromJson(config, env), "urls", null, false);
        }
        // Waits through UploadTest.settle until the processed count has risen past its value
        // before this load.
        UploadTest.settle(() -> processed() > before);
    }

    @Test
    public void variableReadReturnsTheFetchedConfigsValue() throws Exception {
        load(null);
        // The "title" flag of the fetched config gives "Hi", and a name missing from the config
        // gives null rather than a default.
        assertEquals("Hi", manager.getVariable("title").getValue());
        assertNull(manager.getVariable("absent"));
    }

    @Test
    public void codeBlockRunIsRecordedOncePerCycleAndTheRunListenerTold() throws Exception {
        // Trace: two runs in cycle 1 log YES then NO. Loading cycle 2 makes the third run YES
        // again, and the run of "absent" logs nothing. The main looper is drained before told is
        // read, so any posted callback has already run.
        load(config(1, 1));
        assertEquals("fastCheckout", ((TestMethodSpec) manager.getVariable("checkout")).getMethodName());
        manager.runExperiment("checkout");
        manager.runExperiment("checkout");
        load(config(2, 2));
        manager.runExperiment("checkout");
        manager.runExperiment("absent");
        shadowOf(Looper.getMainLooper()).idle();
        // The processed markers are stripped so that only run-listener output is compared.
        told.removeAll(Collections.singleton("processed"));
        assertEquals(Arrays.asList("exp/B YES", "exp/B NO", "exp/B YES"), told);
    }

    private int processed() {
        return Collections.frequency(told, "processed");
    }

    @Test
    public void attributeChangeReevaluatesUnlessNothingChangedOrOnlyVariantCounts() throws Exception {
        // the user and the session attributes the manager is built with are both kept
        assertEquals("free", manager.getUserAttributes().get("plan"));
        assertEquals("home", identity.getSessionAttributes().get("screen"));
        load(config(1, 1));
        manager.updateUserAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        // The changed attribute triggers a re-evaluation, taking processed from 1 (the load) to 2.
        UploadTest.settle(() -> processed() == 2);
        assertEquals("pro", manager.createSnapshot().getUserAttributes().get("plan"));

        // Setting the same value again and changing only VARIANT_COUNTS must not re-evaluate.
        // Since nothing can be awaited, the test sleeps, drains the looper and then requires
        // processed to still be 2.
        manager.updateUserAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        manager.updateAttribute(Namespace.VARIANT_COUNTS, "9", 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, processed());
    }

    @Test
    public void enrolmentListenerToldOfEnteringAndLeavingWithTheReason() throws Exception {
        manager.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onTestEnrolled(ApptimizeTestInfo info) {
                told.add("in " + info.getTestName() + "/" + info.getEnrolledVariantName());
            }

            @Override
            public void onTestUnenrolled(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                told.add("out " + info.getTestName() + " " + reason);
            }
        });
        // Expected sequence: the first load enrols the user; the user id change unenrols with
        // CUSTOMER_USER_ID_CHANGED and enrols again in the same variant; the childless version 2
        // config then ends it with EXPERIMENT_STOPPED.
        load(config(1, 1));
        manager.changeUserId("user-2");
        load(new JSONObject().put("version", 2));
        told.removeAll(Collections.singleton("processed"));
        assertEquals(Arrays.asList("in exp/B", "out exp CUSTOMER_USER_ID_CHANGED", "in exp/B", "out exp EXPERIMENT_STOPPED"),
                told);
    }
}
