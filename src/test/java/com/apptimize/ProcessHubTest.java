/*
 * Runs a ProcessMessageHub and several MessageHandler clients in one JVM, switching
 * ShadowProcess's pid so each one looks like its own process. It checks that config changes,
 * checksum mismatches, the disable message and a cross-process lock all travel through the hub.
 * setUp registers the main process (pid 1) with the hub, and process joins another pid then
 * switches back to 1, so every test body runs as the main process. Work moves between the worker
 * looper and the main looper, and idle drains both. The last two tests go instead through
 * Apptimize.setup, a HubService binding and a ServerStub that serves metadata and takes uploads.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stubs.ServerStub;

/** The hub in the main process (pid 1) and the client of each process, all in this JVM under their own pids. */
@RunWith(RobolectricTestRunner.class)
public class ProcessHubTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ProcessMessageHub hub;
    private Tracker mainTracker;

    @Before
    public void setUp() {
        // The hub sees these pids as running; the lock test later calls running again without pid
        // 3 to make that lock holder look dead.
        running(1, 2, 3);
        ShadowProcess.setPid(1);
        // The main process's own handler is also a client of the hub, registered with a Tracker
        // built with true; every other process builds its Tracker with false.
        MessageHandler main = new MessageHandler(context, new WorkQueue());
        mainTracker = new Tracker(main, true);
        hub = new ProcessMessageHub(mainTracker, context, new WorkQueue());
        main.register(hub.getMessenger(), mainTracker);
        idle();
    }

    private void running(int... pids) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (int pid : pids) {
            // pid 1 is the app's main process
            String name = pid == 1 ? context.getApplicationInfo().processName : "p" + pid;
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
            processes.add(info);
        }
        // Each call replaces the whole process list, so a pid left out no longer counts as
        // running.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    private static void idle() {
        // Three rounds, because a message handled on one looper can post follow-up work to the
        // other; a single pass over each could leave replies unhandled.
        for (int i = 0; i < 3; i++) {
            shadowOf(WorkerThread.getInstance().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A process with its copy of the config (saved in file), joined to the hub. */
    private RemoteConfigManager process(int pid, WorkQueue reports, String file) {
        // The client, tracker and config copy are built while the pid reads as the new process, so
        // they register under it; switching back to 1 afterwards keeps the caller in the main
        // process.
        ShadowProcess.setPid(pid);
        MessageHandler client = new MessageHandler(context, reports);
        Tracker tracker = new Tracker(client, false);
        RemoteConfigManager copy = config(file, tracker);
        client.register(hub.getMessenger(), tracker);
        idle();
        ShadowProcess.setPid(1);
        return copy;
    }

    private RemoteConfigManager config(String file, Tracker tracker) {
        Environment env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), tracker);
        // Each copy reads and writes its own file under filesDir, so processes do not see each
        // other's saves directly.
        return new RemoteConfigManager(new ConfigFile(new File(context.getFilesDir(), file), null), env, false);
    }

    private static StoredState state(Environment env) throws Exception {
        // A fixed StoredState with variants version 3 and participants 7 and 9; every test that
        // builds it gets the same JSON.
        return new StoredState("app", "event", "user", "process", VariantStore.fromJson(new JSONObject().put("version", 3), env),
                new HashSet<Long>(Arrays.asList(7L, 9L)), 1234L, true);
    }

    private static List<String> awaitReports(String kind) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s in all, because the report can be logged after
        // idle has returned.
        for (int i = 0; i < 100 && StallTest.reports(kind).isEmpty(); i++) {
            Thread.sleep(20);
        }
        return StallTest.reports(kind);
    }

    @Test
    public void aChangeInOneProcessReachesTheOthersAndAProcessJoiningLater() throws Exception {
        RemoteConfigManager here = config("main", mainTracker);
        RemoteConfigManager there = process(2, new WorkQueue(), "other");
        Environment env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), mainTracker);

        // setConfig on the main copy is sent out through the hub; after idle, the pid 2 copy holds
        // the same JSON.
        here.setConfig(state(env));
        idle();
        assertEquals(here.getConfig().toJson().toString(), there.getConfig().toJson().toString());

        // Pid 3 joins only after the change, so equal JSON here shows that the hub hands its
        // current state to a late joiner and not only live changes.
        RemoteConfigManager late = process(3, new WorkQueue(), "late");
        idle();
        assertEquals(here.getConfig().toJson().toString(), late.getConfig().toJson().toString());
    }

    @Test
    public void aChangeLeavingAnotherChecksumThanTheSendersIsReportedByThatProcess() throws Exception {
        WorkQueue reports = new WorkQueue();
        RemoteConfigManager there = process(2, reports, "other");
        Map<String, Object> values = JsonUtil.toMap(state(new Environment(new WorkQueue(),
                new DataStore(new SchedulerFactory()), mainTracker)).toJson());

        // Sends the state as an event under RemoteConfigManager's class name with checksum 12345;
        // the asserts show pid 2 computes a different sum and logs CHECKSUM_MISMATCH with 12345
        // left of the !=.
        mainTracker.recordEvent(there.getClass().getName(), "", 12345L, new Object[] {values});
        idle();
        List<String> logged = awaitReports("CHECKSUM_MISMATCH");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).contains(" 12345 != "));
    }

    @Test
    public void theDisableMessageTurnsTheSdkOffInEveryProcessAndInOneJoiningLater() throws Exception {
        if (ContextProvider.getInstance() == null) {
            ContextProvider.initialize(null);
        }
        ApptimizeConfigCache killSwitch = new ApptimizeConfigCache(context,
                new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), mainTracker), false, true);
        // The disable message below acts through this static field, so the test's own cache has to
        // be installed there before any process joins.
        Apptimize.killSwitch = killSwitch;
        process(2, new WorkQueue(), "other");
        assertTrue(killSwitch.isActive());

        Message disable = Message.obtain();
        // A message with what 5, which the assert after idle shows turns the kill switch off.
        disable.what = 5;
        hub.getMessenger().send(disable);
        idle();
        assertFalse(killSwitch.isActive());

        // Pid 3 joins after the switch is off, and isActive must stay false through its
        // registration.
        killSwitch.setEnabled(false);
        process(3, new WorkQueue(), "late");
        assertFalse(killSwitch.isActive());
    }

    /**
     * Sends what for pid in arg1 with a reply Messenger on the main looper, and returns the first
     * reply's arg1, or -1 if no reply arrived during idle.
     */
    private int lock(int what, int pid) throws Exception {
        final List<Integer> answers = new ArrayList<Integer>();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = pid;
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.arg1);
            }
        });
        hub.getMessenger().send(message);
        idle();
        return answers.isEmpty() ? -1 : answers.get(0);
    }

    @Test
    public void theLockIsHeldByOneProcessAtATimeUntilReleasedOrItsHolderDies() throws Exception {
        // As the asserts trace it, what 3 answers 1 when the pid gets the lock or already holds
        // it, and 0 while another pid holds it; what 6 from the holder frees it.
        assertEquals(1, lock(3, 2));
        assertEquals(0, lock(3, 3));
        assertEquals(1, lock(3, 2));
        // Pid 2 releases the lock; the reply is not checked.
        lock(6, 2);
        assertEquals(1, lock(3, 3));
        assertEquals(0, lock(3, 2));

        // With pid 3 dropped from the running list, its hold no longer counts, so pid 2 is granted
        // the lock without any release.
        running(1, 2);
        assertEquals(1, lock(3, 2));
    }

    /** The main process (pid 1) set up against the server stub, which also takes its uploads. */
    private ServerStub setUpMainProcess() throws Exception {
        // A metadata file with an empty JSONArray, served by the stub at /metadata.
        File metadata = new File(context.getFilesDir(), "metadata.json");
        Files.write(metadata.toPath(), FacadeTest.metadata(new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
        ServerStub stub = ServerStub.start(0, metadata.toPath(), null);
        // Resets the Apptimize statics and the metadataApplied latch so that this setup's state is
        // not mixed with one a previous test left.
        Apptimize.sdk = null;
        Apptimize.killSwitch = null;
        Apptimize.env = null;
        Apptimize.metadataApplied = new CountDownLatch(1);
        Properties settings = new Properties();
        settings.setProperty("", stub.url("/metadata"));
        Apptimize.setup(context, "app-key", new ApptimizeOptions(), settings);
        // Waits until the SDK exists and its experiment manager has a current state, which shows
        // the metadata was applied.
        UploadTest.settle(() -> Apptimize.sdk != null && Apptimize.sdk.getExperimentManager().getCurrentState() != null);
        return stub;
    }

    /** The Tracker of another process (pid 2), joined to the main process's hub through HubService. */
    private Tracker joinFromOtherProcess() {
        Intent intent = new Intent(context, HubService.class);
        // Tells the shadow application to answer a bindService for this intent with the binder of
        // a created HubService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context, HubService.class),
                Robolectric.buildService(HubService.class).create().get().onBind(intent));
        // Apptimize.tracker runs as pid 2, and the assert below shows the Tracker it returns is
        // not primary.
        ShadowProcess.setPid(2);
        Tracker other = Apptimize.tracker(context, new WorkQueue());
        idle();
        return other;
    }

    @Test
    public void anotherProcessBindsToTheHubServiceOfTheMainProcessAndGetsItsChanges() throws Exception {
        ServerStub stub = setUpMainProcess();
        try {
            Tracker other = joinFromOtherProcess();
            RemoteConfigManager there = config("other", other);
            idle();
            ShadowProcess.setPid(1);
            assertFalse(other.isPrimary());

            // The change is made as pid 1; settle then polls until pid 2's copy holds participant
            // 21.
            Apptimize.sdk.getExperimentManager().enroll(21L); // a change of the main process's state
            UploadTest.settle(() -> there.getConfig() != null && there.getConfig().getParticipantIds().contains(21L));
            assertEquals(Apptimize.sdk.getExperimentManager().getCurrentState().toJson().toString(), there.getConfig().toJson().toString());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void anEventAndUserIdOfAnotherProcessAreStoredAndUploadedByTheMainProcess() throws Exception {
        ServerStub stub = setUpMainProcess();
        try {
            Environment env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()),
                    joinFromOtherProcess());
            // The remote process gets its own table and state file, separate from the main
            // process's.
            ConfigTable table = new ConfigTable(context, "other.db");
            ConfigSource state = new ConfigFile(new File(context.getFilesDir(), "other.json"), table);
            EventUploader there = new EventUploader(state, new SessionIdentity(state), new ConfigStore(state),
                    new ClientRegistry(context), env, new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor));
            // Pid 2's stored count is zero after idle, and the main process's sendResults uploads
            // the event with the user id set here, so the event was stored by the main process.
            there.updateSession("user-9");
            there.sendCustomEvent("remoteEvent", EventProperties.CUSTOM, null);
            idle();
            ShadowProcess.setPid(1);
            assertEquals(0, there.countStoredEvents());

            Apptimize.sendResults();
            UploadTest.settle(() -> stub.uploads().toString().contains("remoteEvent"));
            JSONArray events = new JSONObject(stub.uploads().get(0)).getJSONArray("events");
            // Finds the custom event by type and name, because the upload holds other entries too.
            JSONObject event = events.getJSONObject(UploadTest.names(events).indexOf("CUSTOM_EVENT remoteEvent"));
            assertEquals("user-9", event.getString("userId"));
        } finally {
            stub.stop();
        }
    }
}
