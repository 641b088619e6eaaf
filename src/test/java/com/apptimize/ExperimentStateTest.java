/*
 * Exercises ExperimentStateManager directly. Stores built from JSON nodes are dispatched, and the
 * tests check enabled variant ids, variable values, observer callbacks, and how reconcile turns
 * two states into enrol and unenrol events. manager() adds an observer that appends reasons,
 * results and "update" to seen, and each new state to states. hook() builds LifecycleListeners
 * that log each call and park their completion task in held, so the test decides when each hook
 * finishes. Further tests run a preview through an ExperimentManager, chain hooks before a config
 * is applied, and replay cross-process messages into a second manager.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ExperimentStateManager applying configs to the user, called as ExperimentManager calls it. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentStateTest {
    @Rule
    public final ExternalResource digest = ModelBucketTest.blankDigest();
    /**
     * This context has empty maps and is reused by every dispatch and refresh; it is
     * package-private, so other tests in the package can use it too.
     */
    static final EvaluationContext CONTEXT = new EvaluationContext(null, null, null,
            new HashMap<String, Boolean>(), null, null, new HashMap<String, Object>(), 0);
    /**
     * Empty records map and list, passed as the prior results when nothing has been recorded yet.
     */
    private static final ExperimentResults NO_RESULTS = new ExperimentResults(
            new HashMap<Long, ExperimentRecord>(), new ArrayList<ExperimentRecord>(), -1L);
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Not final: the cross-process test reassigns it before each manager() call, so that each
     * manager gets its own Tracker.
     */
    private Environment env = SyncTest.env(new Tracker());
    private final List<ExperimentState> states = new ArrayList<ExperimentState>();
    /**
     * Both lists are copy-on-write, so await can read held's size while a worker thread is
     * appending to it.
     */
    private final List<Object> seen = new CopyOnWriteArrayList<Object>();
    private final List<BaseTask> held = new CopyOnWriteArrayList<BaseTask>();

    /**
     * Gives test testId one string flag, named "title" plus the test id, with the given value;
     * title() reads it back under that same name.
     */
    private static JSONObject variant(long id, long testId, String title) throws Exception {
        return new JSONObject().put("node", "variant").put("id", id).put("testId", testId).put("name", "exp" + testId)
                .put("label", "v" + id).put("flags", new JSONArray().put(new JSONObject().put("type", "string")
                        .put("name", "title" + testId).put("value", title).put("default", false)));
    }

    /**
     * A rule node spanning start 0 to the given end and wrapping one variant; every rule uses the
     * same seed string.
     */
    private static JSONObject rule(int end, JSONObject variant) throws Exception {
        return new JSONObject().put("seed", "key").put("start", 0).put("end", end).put("children", new JSONArray().put(variant));
    }

    /**
     * The store is parsed with a null Environment, whereas ExperimentManagerTest passes its env.
     */
    private static VariantStore store(int version, JSONObject... nodes) throws Exception {
        return VariantStore.fromJson(new JSONObject().put("node", "store").put("version", version)
                .put("children", new JSONArray(Arrays.asList(nodes))), null);
    }

    /** Test 7 puts every user in variant 11 (in 12 only when forced); variant 31 of test 8 has no rules. */
    private static VariantStore store(int version) throws Exception {
        JSONArray rules = new JSONArray().put(rule(1 << 30, variant(11, 7, "A"))).put(rule(0, variant(12, 7, "B")));
        return store(version, new JSONObject().put("node", "test").put("children", new JSONArray()
                .put(new JSONObject().put("node", "rules").put("", rules))), variant(31, 8, "C"));
    }

    /** A manager built as ExperimentManager builds it; key is the user key it buckets by. */
    static ExperimentStateManager newManager(Environment env, List<LifecycleListener> hooks, String key) {
        // Every ConfigFile has a null table and a fixed name under filesDir, so all managers built
        // in one test share those files.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        return new ExperimentStateManager(
                new RemoteConfigManager(new ConfigFile(new File(dir, "state"), null), env, false),
                new ConfigFile(new File(dir, "saved"), null), new ConfigFile(new File(dir, "preview"), null),
                hooks, null, new SdkParametersManager(env, null), new TargetingResolver(),
                key, null, "app", env, new LogTags(new ConfigFile(new File(dir, "tags"), null)).getGroups());
    }

    private ExperimentStateManager manager(List<LifecycleListener> hooks) {
        ExperimentStateManager esm = newManager(env, hooks, "0123456789abcdef");
        esm.addObserver(new StateObserver() {
            public void onChanged(boolean changed, ExperimentResults results) {
                seen.add(results);
            }

            public void onUpdate() {
                seen.add("update");
            }

            public void onTransition(ExperimentState previous, ExperimentState current, TransitionReason reason) {
                seen.add(reason);
                states.add(current);
            }
        });
        return esm;
    }

    /** A hook that tells what it was asked and holds the config until released. */
    private LifecycleListener hook(final String name) {
        // Neither callback calls done. The config moves on only when the test runs the parked task
        // from held, and a later hook is not asked until the earlier one's task has run.
        return new LifecycleListener() {
            public void fetch(ImageBatch batch, BaseTask done) {
                seen.add(name + " fetch " + batch.getVersion());
                held.add(done);
            }

            public void prefetch(ImageBatch batch, BaseTask done) {
                seen.add(name + " prefetch " + batch.getVersion());
                held.add(done);
            }
        };
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<Long>(Arrays.asList(ids));
    }

    private static String title(ExperimentStateManager esm, long testId) {
        return (String) esm.getSnapshot().getExperiments().get("title" + testId).getValue();
    }

    /**
     * A completion callback that does nothing, for calls that require one.
     */
    private static class NoTask extends BaseTask {
        public void run() {
        }
    }

    @Test
    public void aLoadedConfigEnrolsTheUserAndARefreshWithOtherChoicesMovesThem() throws Exception {
        ExperimentStateManager esm = manager(new ArrayList<LifecycleListener>());
        // No hooks and no forced ids: test 7 buckets into variant 11, and variant 31 is enabled
        // alongside it.
        esm.dispatchEvent(store(1), "", null, false, NO_RESULTS, ids(), CONTEXT, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ids(11L, 31L), esm.getEnabledIds());
        assertEquals("A", title(esm, 7));
        assertEquals("C", title(esm, 8));
        // seen.get(1) stands for the results object itself, so this checks that seen holds exactly
        // two entries: the LOCAL_UPDATE reason, then the results.
        assertEquals(Arrays.asList(TransitionReason.LOCAL_UPDATE, seen.get(1)), seen);
        ExperimentResults results = (ExperimentResults) seen.get(1);
        // Results keep one record per test, keyed by test ids 7 and 8, and test 7's record carries
        // variant 11.
        assertEquals(11L, results.getRecords().get(7L).getVariantId());
        assertEquals(ids(7L, 8L), results.getRecords().keySet());

        // Refreshed as ExperimentManager refreshes on an attribute change, the user now forced into variant 12
        esm.applySnapshot(results, ids(12L), CONTEXT, new NoTask());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ids(12L), esm.getEnabledIds());
        assertEquals("B", title(esm, 7));
        // seen now reads reason, results, reason, results, so index 3 is the refreshed results: no
        // records and a last index of 1.
        ExperimentResults moved = (ExperimentResults) seen.get(3);
        assertTrue(moved.getRecords().isEmpty());
        assertEquals(1, moved.getLastIndex());

        final List<String> told = new ArrayList<String>();
        EnrollmentListener listener = new EnrollmentListener() {
            public void onUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason) {
                told.add(variant.getId() + " " + reason);
            }

            public void onEnrolled(AbVariant variant) {
                told.add(variant.getId() + " enrolled");
            }
        };
        // states holds the two applied states. Going from the first to the second, 11, whose test
        // now has variant 12, leaves with VARIANT_CHANGED; 31 leaves with OTHER; and 12 enrols.
        // Sets are compared because the order is not fixed.
        ExperimentState.reconcile(states.get(0), states.get(1), listener);
        assertEquals(new HashSet<String>(Arrays.asList("11 VARIANT_CHANGED", "31 OTHER", "12 enrolled")), new HashSet<String>(told));
        told.clear();
        // A null current state stops every variant still enabled.
        ExperimentState.reconcile(states.get(1), null, listener);
        assertEquals(Arrays.asList("12 EXPERIMENT_STOPPED"), told);
    }

    /**
     * Phase one waits up to 500 × 10 ms = 5 s for until to reach size. Phase two drains the main
     * looper every 10 ms, for up to 5 s, until the manager's state has exactly these ids, then
     * asserts it, so a timeout fails here.
     */
    private static void await(ExperimentManager em, Set<Long> ids, List<?> until, int size) throws Exception {
        for (int i = 0; i < 500 && until.size() < size; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 500 && (em.getExperimentState() == null || !ids.equals(em.getExperimentState().getIds())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ids, em.getExperimentState().getIds());
    }

    @Test
    public void aPreviewAppliedThenRolledBackRestoresTheState() throws Exception {
        // An ExperimentManager whose image hook is hook("images"), so every config it applies
        // stops in held until the test runs that task. The PropertyStore passed in is empty and
        // reports no flag set.
        Context app = RuntimeEnvironment.getApplication();
        ConfigTable table = new ConfigTable(app, "em");
        ConfigFile file = new ConfigFile(new File(dir, "em"), table);
        SessionIdentity attributes = new SessionIdentity(file);
        ConfigStore values = new ConfigStore(file);
        ExperimentManager em = new ExperimentManager(new RemoteConfigManager(file, env, false),
                new EventUploader(file, attributes, values, new ClientRegistry(app), env, new EntryPersister(table, env),
                        new SettingsStore(Workers.queueExecutor)),
                values, new SessionState(), attributes, new TargetingResolver(), new LogTags(file),
                new ChecksumTracker(file, env), null, null, null, null, new PropertyStore() {
                    public Object getValue(String key) { return null; }
                    public boolean hasKey(String key) { return false; }
                    public Map<String, Object> getValues() { return new HashMap<String, Object>(); }
                    public boolean isFlagSet(String name) { return false; }
                }, "app", "0123456789abcdef", null,
                new HashMap<String, Object>(), new HashMap<String, Object>(), new ConfigFile(new File(dir, "saved"), null),
                new ConfigFile(new File(dir, "preview"), null), hook("images"),
                new Session(null, new ServerConfig(Collections.<String>emptyList(), null, null, null)), app, env,
                new SdkParametersManager(env, null), false, false);
        // held[0] is the hook task for store 1; running it lets the state settle on 11 and 31.
        em.recordEventAsync(store(1), "", null, new NoTask());
        held.get(0).run();
        await(em, ids(11L, 31L), held, 1);

        // the dashboard's preview replaces the state; metadata arriving meanwhile waits behind it
        em.recordRequest(store(9, variant(41, 5, "P")));
        // Until held[1] runs, the preview is not applied and the old ids stay.
        await(em, ids(11L, 31L), held, 2);
        held.get(1).run();
        await(em, ids(41L), held, 2);
        // A version 2 store arriving during the preview is not applied: the payload is still the
        // preview's version 9.
        em.recordEventAsync(store(2), "", null, new NoTask());
        assertEquals(9, em.getCurrentState().getPayload().getVersion());

        // After flushEvents the queued version 2 store reaches the hook as a third task. Once that
        // task runs, the state returns to 11 and 31 with version 2.
        em.flushEvents();
        await(em, ids(41L), held, 3);
        held.get(2).run();
        await(em, ids(11L, 31L), held, 3);
        assertEquals(2, em.getCurrentState().getPayload().getVersion());
    }

    @Test
    public void hooksRunInTurnBeforeAConfigIsAppliedAndAnOlderOneIsNotApplied() throws Exception {
        // Hooks a then b: b is called only after a's task has run, and there is no snapshot until
        // the last task has run.
        ExperimentStateManager esm = manager(Arrays.asList(hook("a"), hook("b")));
        esm.dispatchEvent(store(2), "", null, false, NO_RESULTS, ids(), CONTEXT, null);
        assertEquals(Arrays.<Object>asList("a fetch 2"), seen);
        held.get(0).run();
        assertEquals(Arrays.<Object>asList("a fetch 2", "b fetch 2"), seen);
        assertNull(esm.getSnapshot());
        held.get(1).run();
        assertEquals(ids(11L, 31L), esm.getEnabledIds());

        seen.clear();
        // A version 1 store after version 2 still goes through both hooks but is not applied: the
        // version stays 2 and the forced 12 has no effect.
        esm.dispatchEvent(store(1), "", null, true, NO_RESULTS, ids(12L), CONTEXT, null);
        held.get(2).run();
        held.get(3).run();
        assertEquals(2, esm.getCurrentState().getPayload().getVersion());
        assertEquals(ids(11L, 31L), esm.getEnabledIds());

        // a refresh applies the stored config again, its hooks loading from cache
        esm.applySnapshot(NO_RESULTS, ids(12L), CONTEXT, new NoTask());
        held.get(4).run();
        held.get(5).run();
        assertEquals(Arrays.<Object>asList("a fetch 1", "b fetch 1", "a prefetch 2", "b prefetch 2"), seen);
        assertEquals(ids(12L), esm.getEnabledIds());
    }

    @Test
    public void aStateAppliedInOneProcessIsAppliedInTheOthers() throws Exception {
        // The primary's Tracker collects outgoing message data into sent; the secondary's Tracker,
        // other, has no messenger. env is reassigned before each manager() call so each manager
        // picks up its own Tracker.
        final List<Bundle> sent = new ArrayList<Bundle>();
        env = SyncTest.env(new Tracker(new MessengerHolder() {
            @Override
            public void sendMessage(Message message) {
                sent.add(message.getData());
            }
        }, true));
        ExperimentStateManager primary = manager(new ArrayList<LifecycleListener>());
        Tracker other = new Tracker(null, false);
        env = SyncTest.env(other);
        ExperimentStateManager secondary = manager(new ArrayList<LifecycleListener>());

        // (no RulesNode: its seeds and ranges share the blank key, and it does not survive JSON)
        primary.dispatchEvent(store(1, variant(31, 8, "C")), "", null, false, NO_RESULTS, ids(), CONTEXT, null);
        // Each message for ExperimentStateManager is replayed through other's invoker, using its
        // method name and serialized args. The call must return the checksum the sender put in the
        // bundle.
        for (Bundle call : sent) {
            if (call.getString("key").equals(ExperimentStateManager.class.getName())) {
                assertEquals(call.getLong("checksum"), other.invokerFor(call.getString("key"))
                        .invoke(call.getString("method"), (Object[]) call.getSerializable("args")));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ids(31L), secondary.getEnabledIds());
        // seen gathers both managers' observer output, and it must include SERVER_UPDATE and
        // "update".
        assertEquals(primary.getChecksum(), secondary.getChecksum());
        assertEquals("C", title(secondary, 8));
        assertTrue(seen.containsAll(Arrays.asList(TransitionReason.SERVER_UPDATE, "update")));
    }
}
