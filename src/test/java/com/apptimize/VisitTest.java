/*
 * Tests which variants, flags and defaults ExperimentStateManager picks from a config for one
 * user. The helpers build the config as nested JSON nodes and parse it into a VariantStore. apply
 * feeds that store to a fresh manager through dispatchEvent, along with forced variant ids and
 * prior records, then idles the main looper. It returns the manager's snapshot, while its observer
 * keeps the results reported in the field reported. The tests check the snapshot's ids, test
 * names, flags and defaults, or the reported records.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The walks ExperimentStateManager makes over a config (enrolment, defaults, filtered keys), through dispatchEvent. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    @Rule
    public final ExternalResource digest = ModelBucketTest.blankDigest();
    // {} has no operator: unknown, without reading the context
    private static final JSONArray UNKNOWN = new JSONArray().put(new JSONObject());
    private static final Map<Long, ExperimentRecord> NONE = Collections.emptyMap();
    private static final String USER = "0123456789abcdef";
    /**
     * Set by apply's observer to the results of the latest dispatch, and read by the tests after
     * apply returns.
     */
    private ExperimentResults reported;

    private static <T> Set<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    private static JSONObject flag(String name, Object value, boolean isDefault) throws JSONException {
        // The type follows the value: a String gives "string" and anything else "integer", so
        // flag("size", 2, false) is an integer flag.
        return new JSONObject().put("type", value instanceof String ? "string" : "integer").put("name", name)
                .put("value", value).put("default", isDefault);
    }

    private static JSONObject variant(long id, long testId, String name, JSONObject... flags) throws JSONException {
        return new JSONObject().put("node", "variant").put("id", id).put("testId", testId).put("name", name)
                .put("label", "v" + id).put("flags", new JSONArray(Arrays.asList(flags)));
    }

    private static JSONObject node(String kind, JSONObject... children) throws JSONException {
        return new JSONObject().put("node", kind).put("children", new JSONArray(Arrays.asList(children)));
    }

    /** A RulesNode giving buckets [bounds[i], bounds[i+1]) to variants[i] (seeds and ranges share the "" key). */
    private static JSONObject rules(int[] bounds, JSONObject... variants) throws JSONException {
        JSONArray array = new JSONArray();
        // bounds needs one more entry than there are variants, or bounds[i + 1] throws; every
        // range is seeded with "key".
        for (int i = 0; i < variants.length; i++) {
            array.put(new JSONObject().put("seed", "key").put("start", bounds[i]).put("end", bounds[i + 1])
                    .put("children", new JSONArray().put(variants[i])));
        }
        return new JSONObject().put("node", "rules").put("", array);
    }

    private static VariantStore store(JSONObject root) throws JSONException {
        return VariantStore.fromJson(root.put("version", 1), null);
    }

    /** Test 7 puts everyone in variant 11 (in 12 only when forced); 31 (test 8) goes to all; 21's targeting is unknown. */
    private static VariantStore experiment() throws JSONException {
        // Variant 12's range [1 << 30, 1 << 30) is empty because its bounds are equal. Variant
        // 31's flag "shape" carries the unknown targeting, so "size" is its only flag expected in
        // the state.
        return store(node("store",
                node("test", rules(new int[] {0, 1 << 30, 1 << 30},
                        variant(11, 7, "exp", flag("title", "A", false)), variant(12, 7, "exp", flag("title", "B", false)))),
                variant(21, 9, "other", flag("color", "red", false)).put("targeting", UNKNOWN),
                node("entry", variant(31, 8, "always", flag("size", 2, false),
                        flag("shape", "round", false).put("targeting", UNKNOWN)))));
    }

    /** The state ExperimentStateManager applies for the user; the records it reports land in {@link #reported}. */
    private ExperimentState apply(String user, VariantStore store, Set<Long> forced, Map<Long, ExperimentRecord> old) {
        // A new manager on every call, with an empty listener list, so nothing from an earlier
        // apply carries over.
        ExperimentStateManager esm = ExperimentStateTest.newManager(SyncTest.env(new Tracker()), new ArrayList<LifecycleListener>(), user);
        esm.addObserver(new StateObserver() {
            public void onChanged(boolean changed, ExperimentResults results) {
                reported = results;
            }

            public void onUpdate() {
            }

            public void onTransition(ExperimentState previous, ExperimentState current, TransitionReason reason) {
            }
        });
        // The prior results hold the given records, an empty record list and -1L.
        esm.dispatchEvent(store, "", null, false, new ExperimentResults(old, new ArrayList<ExperimentRecord>(), -1L),
                forced, ExperimentStateTest.CONTEXT, null);
        // Runs what dispatchEvent queued on the main looper before the snapshot and reported are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return esm.getSnapshot();
    }

    @Test
    public void theTargetedVariantsAndFlagsAreTakenAndTheirTestsNamed() throws JSONException {
        ExperimentState state = apply(USER, experiment(), set(), NONE);
        // 21 is left out because its targeting is unknown; 11 comes through test 7's rules and 31
        // through the entry node.
        assertEquals(set(11L, 31L), state.getIds());
        assertEquals(set("exp", "always"), state.getKeys());
        assertEquals(set("title", "size"), state.getExperiments().keySet());
        assertEquals("A", state.getExperiments().get("title").getValue());
    }

    @Test
    public void forcedVariantsReplaceAllOthersWhateverTheirBucketAndTargeting() throws JSONException {
        // 12 and 21 are taken even though 12's range is empty and 21's targeting is unknown, and
        // 31, which is otherwise given to everyone, is dropped.
        ExperimentState state = apply(USER, experiment(), set(12L, 21L), NONE);
        assertEquals(set(12L, 21L), state.getIds());
        assertEquals(set("exp", "other"), state.getKeys());
        assertEquals("B", state.getExperiments().get("title").getValue());
        assertEquals("red", state.getExperiments().get("color").getValue());
        assertTrue(reported.getRecords().isEmpty());
    }

    @Test
    public void aTestsRecordIsKeptWhileItsVariantStays() throws JSONException {
        Map<Long, ExperimentRecord> old = new HashMap<Long, ExperimentRecord>();
        // A record for test 7 naming variant 11, which the user still gets; test 8's record names
        // variant 99, which is not one of test 8's variants in experiment().
        ExperimentRecord kept = new ExperimentRecord(7, 11, 1, 5L);
        old.put(7L, kept);
        old.put(8L, new ExperimentRecord(8, 99, 1, 5L));
        apply(USER, experiment(), set(), old);
        // The very same object is kept for test 7, while test 8's record is replaced by one naming
        // variant 31.
        assertSame(kept, reported.getRecords().get(7L));
        assertEquals(31, reported.getRecords().get(8L).getVariantId());
    }

    @Test
    public void aTestTakesTheVariantOfItsFirstRulesWhoseTargetingHolds() throws JSONException {
        int[] all = {0, 1 << 30};
        // All three rules cover [0, 1 << 30); the first has unknown targeting, so the second
        // rule's 42 is chosen and 43 is never reached.
        VariantStore store = store(node("store", node("test", rules(all, variant(41, 7, "exp")).put("targeting", UNKNOWN),
                rules(all, variant(42, 7, "exp")), rules(all, variant(43, 7, "exp")))));
        assertEquals(Collections.singleton(42L), apply(USER, store, set(), NONE).getIds());
        // a key that is no hex string buckets nobody
        assertTrue(apply("xyz", store, set(), NONE).getIds().isEmpty());
    }

    @Test
    public void defaultsAreTheWinnersThenTheFirstTargetedDefaultOfEachName() throws JSONException {
        JSONObject winner = new JSONObject().put("name", "exp").put("flags", new JSONArray().put(flag("title", "W", false)));
        VariantStore store = store(node("store",
                variant(51, 7, "exp", flag("title", "D", true), flag("count", 1, true), flag("plain", "p", false)),
                variant(52, 8, "next", flag("count", 2, true)),
                variant(53, 9, "off", flag("ratio", "r", true)).put("targeting", UNKNOWN)).put("winners", new JSONArray().put(winner)));
        // Trace: title is "W" from the winner named "exp", not 51's default "D"; count is 1 from
        // 51, the first default of that name, not 52's 2; ratio is dropped for 53's unknown
        // targeting and plain because it is not a default.
        Map<String, VariableValue> defaults = apply(USER, store, set(), NONE).getVariants();
        assertEquals("W", defaults.get("title").getValue());
        assertEquals(1, defaults.get("count").getValue());
        assertEquals(set("title", "count"), defaults.keySet());
    }
}
