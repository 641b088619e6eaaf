/*
 * Tests the Condition parser and operator table, then ViewKey.matchScore as a map filter. A
 * context is built once per check with one stored property plus fixed maps. The fromJson checks
 * show that a condition with no operator evaluates to null, and that a malformed one fails with a
 * JSONException. matchScore is checked with a resolver that finds nothing and with one that
 * supplies a missing property.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner, as the org.json classes used here come from the Android platform.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // The context as ExperimentManager.createSnapshot and ExperimentStateManager build it.
    private static EvaluationContext context() {
        // A store holding one value, plan = "pro", that reports no flag as set.
        PropertyStore store = new PropertyStore() {
            final Map<String, Object> values = map("plan", "pro");
            public Object getValue(String key) { return values.get(key); }
            public boolean hasKey(String key) { return values.containsKey(key); }
            public Map<String, Object> getValues() { return values; }
            public boolean isFlagSet(String name) { return false; }
        };
        // The three with calls each return the context they build, so the result carries
        // targeting, variant groups and version 2 on top of the constructor's maps.
        return new EvaluationContext(store, map("age", 30), map("os", "14"),
                Collections.<String, Boolean>emptyMap(), Collections.<Map<String, Object>>emptyList(),
                Collections.<String, Set<String>>emptyMap(), map(), 1)
                .withTargeting(Collections.singletonMap("k", true))
                .withVariantGroups(Collections.singletonMap("g", Collections.singleton("a")))
                .withVersion(2);
    }

    @Test
    public void conditionReadFromJsonIsUnknownWithoutOperatorAndRejectedWhenItsSourcesCollide() throws Exception {
        // Every key of the condition is read from the blank string table: a condition without
        // the "" key has no operator and evaluates to unknown.
        assertNull(Condition.fromJson(new JSONObject(), null).evaluate(context()));
        // With it, property, named object and interpolated sources are all set: malformed.
        try {
            Condition.fromJson(new JSONObject().put("", "EQUAL"), null);
            fail();
        } catch (Exception e) {
            // Only a JSONException passes; any other failure type fails the test.
            assertTrue(e instanceof JSONException);
        }
    }

    @Test
    public void operatorsRoundTripByWireNameAndUnknownNamesAreInvalid() {
        for (ConditionOperator op : ConditionOperator.values()) {
            // Turning each operator into its wire name and parsing it back must give the same
            // constant.
            assertSame(op, Condition.parseOperator(Condition.operatorName(op)));
        }
        // An unknown name maps to INVALID instead of throwing.
        assertSame(ConditionOperator.INVALID, Condition.parseOperator("no such operator"));
    }

    @Test
    public void eachOperatorTakesItsValueType() {
        // One sample operator per value type, with INVALID having none.
        assertSame(ValueType.VALUE, Condition.typeFor(ConditionOperator.GREATER_THAN));
        assertSame(ValueType.LIST, Condition.typeFor(ConditionOperator.NOT_IN));
        assertSame(ValueType.SET, Condition.typeFor(ConditionOperator.INTERSECTS));
        assertSame(ValueType.MAP, Condition.typeFor(ConditionOperator.MAP_MATCH));
        assertSame(ValueType.COMPOUND, Condition.typeFor(ConditionOperator.DEFINED));
        assertSame(ValueType.ATTRIBUTE, Condition.typeFor(ConditionOperator.ATTRIBUTE_ABSENT));
        assertSame(ValueType.NONE, Condition.typeFor(ConditionOperator.INVALID));
    }

    @Test
    public void mapMatchScoresEveryFilterPropertyOrFails() {
        ViewKey filter = new ViewKey(map("screen", "Main", "depth", 1));
        ValueResolver none = new NullValueSource();
        // Depth 1 and 1.0 compare equal and the extra x is ignored, so both filter properties
        // count: 2.
        assertEquals(2, filter.matchScore(new ViewKey(map("screen", "Main", "depth", 1.0, "x", 5)), none));
        // One differing property makes the whole score -1.
        assertEquals(-1, filter.matchScore(new ViewKey(map("screen", "Other", "depth", 1)), none));
        // a property the key lacks is read through the resolver
        ValueResolver live = new ValueResolver() {
            public Object resolve(String name) { return "depth".equals(name) ? 1 : null; }
        };
        // Depth is missing and this resolver supplies nothing that equals 1, so the match fails.
        assertEquals(-1, filter.matchScore(new ViewKey(map("screen", "Main")), none));
        // The live resolver supplies depth = 1 for the missing property, so both properties match:
        // 2.
        assertEquals(2, filter.matchScore(new ViewKey(map("screen", "Main")), live));
    }
}
