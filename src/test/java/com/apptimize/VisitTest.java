package com.apptimize;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visitors ExperimentStateManager walks a VariantStore with, joined as it joins them. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    // The digest's name was blanked with the string tables: serve one under the blank name.
    private static final Provider DIGEST = new Provider("BlankDigest", "1", "") {
        {
            putService(new Service(this, "MessageDigest", "", "none", null, null) {
                @Override
                public Object newInstance(Object param) throws java.security.NoSuchAlgorithmException {
                    return MessageDigest.getInstance("SHA-256");
                }
            });
        }
    };
    // {} has no operator: unknown, without reading the context
    private static final JSONArray UNKNOWN = new JSONArray().put(new JSONObject());
    private static final EvaluationContext CONTEXT = new EvaluationContext(null, null, null, null, null, null, null, 1);
    private static final Map<Long, ExperimentRecord> NONE = Collections.emptyMap();
    private static final Set<Long> NO_IDS = Collections.emptySet();
    private static final String USER = "0123456789abcdef";

    @Before
    public void addDigest() {
        Security.addProvider(DIGEST);
    }

    @After
    public void removeDigest() {
        Security.removeProvider(DIGEST.getName());
    }

    private static <T> Set<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    private static JSONObject flag(String name, Object value, boolean isDefault) throws JSONException {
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

    /** A Rules2 giving buckets [bounds[i], bounds[i+1]) to variants[i] (seeds and ranges share the "" key). */
    private static JSONObject rules(int[] bounds, JSONObject... variants) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < variants.length; i++) {
            array.put(new JSONObject().put("seed", "key").put("start", bounds[i]).put("end", bounds[i + 1])
                    .put("children", new JSONArray().put(variants[i])));
        }
        return new JSONObject().put("node", "rules").put("", array);
    }

    private static VariantStore store(JSONObject root) throws JSONException {
        return VariantStore.fromJson(root.put("version", 1), null);
    }

    /** Test 7 splits users 1:3 between variants 11 and 12; 31 (test 8) goes to all; 21's targeting is unknown. */
    private static VariantStore experiment() throws JSONException {
        return store(node("store",
                node("test", rules(new int[] {0, 1 << 28, 1 << 30},
                        variant(11, 7, "exp", flag("title", "A", false)), variant(12, 7, "exp", flag("title", "B", false)))),
                variant(21, 9, "other", flag("color", "red", false)).put("targeting", UNKNOWN),
                node("entry", variant(31, 8, "always", flag("size", 2, false),
                        flag("shape", "round", false).put("targeting", UNKNOWN)))));
    }

    /** The outcome of ExperimentStateManager.traverseVariants for one user (its lines, in its order). */
    private static class Enrolment {
        final Map<Long, ExperimentRecord> records = new HashMap<Long, ExperimentRecord>();
        final Set<Long> ids = new HashSet<Long>();
        final Map<String, VariableValue> values = new HashMap<String, VariableValue>();
        final Map<String, Long> valueIds = new HashMap<String, Long>();
        final VariantTracker tracker = VariantTracker.create();

        Enrolment(VariantStore store, String user, Set<Long> previous, Map<Long, ExperimentRecord> old) {
            ValueCollector valueCollector = new ValueCollector(old, records, ids, values, valueIds,
                    new ArrayList<SessionPayload>(), new TaskDispatcher2(null, null, null));
            RuleEvaluator ruleEvaluator = new RuleEvaluator(null);
            RuleSelector ruleSelector = new RuleSelector(tracker);
            CompositeVisitor outerVisitor = new CompositeVisitor(ruleEvaluator, new CompositeVisitor(valueCollector, ruleSelector));
            MatchFilter matchFilter = new MatchFilter(CONTEXT);
            FilterCollector filterCollector = new FilterCollector();
            TargetFilter targetFilter = new TargetFilter();
            IdFilter idFilter = new IdFilter(previous);
            ActionCollector actionCollector = new ActionCollector();
            TraversalEngine engine = new TraversalEngine(user, null, outerVisitor);
            engine.addFilter(matchFilter);
            engine.addFilter(idFilter);
            engine.addFilter(filterCollector);
            engine.addFilter(targetFilter);
            engine.addFilter(actionCollector);
            targetFilter.setCollector(filterCollector);
            targetFilter.setMatchFilter(matchFilter);
            targetFilter.setIdFilter(idFilter);
            filterCollector.setEngine(engine);
            ruleEvaluator.setMatchFilter(matchFilter);
            ruleEvaluator.setIdFilter(idFilter);
            ruleEvaluator.setTargetFilter(targetFilter);
            ruleSelector.setTargetFilter(targetFilter);
            valueCollector.setActionCollector(actionCollector);
            valueCollector.setTargetFilter(targetFilter);
            store.accept(engine);
        }
    }

    @Test
    public void usersAreEnrolledInTheirBucketsVariantAndInTheTargetedOnes() throws JSONException {
        VariantStore store = experiment();
        Random random = new Random(7);
        for (int i = 0; i < 400; i++) {
            String user = String.format("%016x%016x", random.nextLong(), random.nextLong());
            Enrolment e = new Enrolment(store, user, NO_IDS, NONE);
            long picked = e.ids.contains(11L) ? 11 : 12;
            assertEquals(set(picked, 31L), e.ids);
            assertEquals(picked == 11 ? "A" : "B", e.values.get("title").getValue());
            assertEquals(2, e.values.get("size").getValue());
            assertEquals(set("title", "size"), e.values.keySet());
            assertEquals(Long.valueOf(picked), e.valueIds.get("title"));
            assertEquals(picked, e.records.get(7L).getVariantId());
            assertEquals(Long.valueOf(picked), e.tracker.getResults().get(7L));
            assertEquals(e.ids, new Enrolment(store, user, NO_IDS, NONE).ids);
        }
    }

    @Test
    public void aTestsRecordIsKeptWhileItsVariantStays() throws JSONException {
        long picked = new Enrolment(experiment(), USER, NO_IDS, NONE).ids.contains(11L) ? 11 : 12;
        Map<Long, ExperimentRecord> old = new HashMap<Long, ExperimentRecord>();
        ExperimentRecord kept = new ExperimentRecord(7, picked, 1, 5L);
        old.put(7L, kept);
        old.put(8L, new ExperimentRecord(8, 99, 1, 5L));
        Enrolment e = new Enrolment(experiment(), USER, NO_IDS, old);
        assertSame(kept, e.records.get(7L));
        assertEquals(31, e.records.get(8L).getVariantId());
    }

    @Test
    public void forcedVariantsReplaceAllOthersWhateverTheirBucketAndTargeting() throws JSONException {
        for (long forced : new long[] {11, 12}) {
            Enrolment e = new Enrolment(experiment(), USER, set(forced, 21L), NONE);
            assertEquals(set(forced, 21L), e.ids);
            assertEquals("red", e.values.get("color").getValue());
            assertTrue(e.records.isEmpty());
            assertTrue(e.tracker.getResults().isEmpty());
        }
    }

    @Test
    public void aTestTakesTheVariantOfItsFirstRulesWhoseTargetingHolds() throws JSONException {
        int[] all = {0, 1 << 30};
        VariantStore store = store(node("store", node("test", rules(all, variant(41, 7, "exp")).put("targeting", UNKNOWN),
                rules(all, variant(42, 7, "exp")), rules(all, variant(43, 7, "exp")))));
        assertEquals(Collections.singleton(42L), new Enrolment(store, USER, NO_IDS, NONE).ids);
        // a key that is no hex string buckets nobody
        assertTrue(new Enrolment(store, "xyz", NO_IDS, NONE).ids.isEmpty());
    }

    @Test
    public void defaultsAreTheWinnersThenTheFirstTargetedDefaultOfEachName() throws JSONException {
        JSONObject winner = new JSONObject().put("name", "exp").put("flags", new JSONArray().put(flag("title", "W", false)));
        VariantStore store = store(node("store",
                variant(51, 7, "exp", flag("title", "D", true), flag("count", 1, true), flag("plain", "p", false)),
                variant(52, 8, "next", flag("count", 2, true)),
                variant(53, 9, "off", flag("ratio", "r", true)).put("targeting", UNKNOWN)).put("winners", new JSONArray().put(winner)));
        Map<String, VariableValue> values = new HashMap<String, VariableValue>();
        Map<String, Long> ids = new HashMap<String, Long>();
        // as ExperimentStateManager.collectDefaults
        KeyCollector keyCollector = new KeyCollector();
        IdentityCollector identityCollector = new IdentityCollector(values, ids, new ArrayList<SessionPayload>(), null);
        identityCollector.setKeyCollector(keyCollector);
        MatchFilter matchFilter = new MatchFilter(CONTEXT);
        identityCollector.setMatchFilter(matchFilter);
        QueryEngine queryEngine = new QueryEngine(identityCollector);
        queryEngine.addFilter(matchFilter);
        queryEngine.addFilter(keyCollector);
        store.accept(queryEngine);

        assertEquals("W", values.get("title").getValue());
        assertEquals(1, values.get("count").getValue());
        assertEquals(set("title", "count"), values.keySet());
        assertEquals(Collections.singletonMap("count", 51L), ids);
    }

    private static Set<String> filteredKeys(VariantStore data, Set<Long> previous) {
        // as ExperimentStateManager.collectFilteredKeys
        NameCollector keyCollector = new NameCollector();
        IdFilter idFilter = new IdFilter(previous);
        keyCollector.setIdFilter(idFilter);
        MatchFilter matchFilter = new MatchFilter(CONTEXT);
        keyCollector.setMatchFilter(matchFilter);
        CollectorVisitor visitor = new CollectorVisitor(keyCollector);
        visitor.addFilter(idFilter);
        visitor.addFilter(matchFilter);
        data.accept(visitor);
        return keyCollector.getCollected();
    }

    @Test
    public void filteredKeysNameTheTestsTheUserIsTargetedByOrForcedInto() throws JSONException {
        assertEquals(set("exp", "always"), filteredKeys(experiment(), NO_IDS));
        assertEquals(Collections.singleton("other"), filteredKeys(experiment(), Collections.singleton(21L)));
    }
}
