/*
 * Holds one variant as read from config JSON and writes it back in the same shape. fromJson parses
 * the flags array element by element through Flags.parse, lets Targeting and Rules read their
 * parts from the same object, and fills defaults for the optional fields. toJson reverses this,
 * then hands the object to Targeting and Rules to add their parts. As a tree node, its primary
 * items are the targeting conditions, its secondary items the rules conditions, and its children
 * the flags.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of a test: its ids and names and the flags (variable values, payloads) it sets. */
public class AbVariant implements ViewMatcher, Node {
    private final Targeting targeting;
    private final Rules rules;
    private final long id;
    private final Long testId;
    private final String name;
    private final String variantKey;
    private final String label;
    /**
     * Wrapped unmodifiable in the constructor. The list passed in is wrapped, not copied, so later
     * changes to that list still show through.
     */
    private final List<Flags> flags;
    private final Long startTime;
    private final int cycle;
    private final int phase;

    public AbVariant(Targeting targeting, Rules rules, long id, Long testId, String name, String variantKey,
                     String label, List<Flags> flags, Long startTime, int cycle, int phase) {
        this.targeting = targeting;
        this.rules = rules;
        this.id = id;
        this.testId = testId;
        this.name = name;
        this.variantKey = variantKey;
        this.label = label;
        this.flags = Collections.unmodifiableList(flags);
        this.startTime = startTime;
        this.cycle = cycle;
        this.phase = phase;
    }

    static AbVariant fromJson(JSONObject json, Environment dispatcher) throws JSONException {
        List<Flags> flags = new ArrayList<Flags>();
        // A missing flags array gives a variant with no flags rather than an error.
        JSONArray array = json.optJSONArray("flags");
        for (int i = 0; array != null && i < array.length(); i++) {
            flags.add(Flags.parse(array.get(i), dispatcher));
        }
        // A missing id, name or label throws JSONException. testId and startTime become null when
        // they are absent or JSON null, key becomes null when absent, and cycle and phase default
        // to 1.
        return new AbVariant(Targeting.fromJson(json, dispatcher), Rules.fromJson(json, dispatcher), json.getLong("id"),
                json.isNull("testId") ? null : json.getLong("testId"), json.getString("name"),
                json.optString("key", null), json.getString("label"), flags,
                json.isNull("startTime") ? null : json.getLong("startTime"), json.optInt("cycle", 1), json.optInt("phase", 1));
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Flags flag : flags) {
            array.put(flag.toJson());
        }
        // JSONObject.put with a null value removes the key. A null testId, key or startTime is
        // therefore absent from the output, and fromJson reads each back as null.
        JSONObject json = new JSONObject().put("id", id).put("testId", testId).put("name", name).put("key", variantKey)
                .put("label", label).put("flags", array).put("startTime", startTime).put("cycle", cycle).put("phase", phase);
        targeting.addToJson(json);
        rules.addToJson(json);
        return json;
    }

    public long getId() {
        return id;
    }

    public long getVariantId() {
        return id;
    }

    public Long getTestId() {
        return testId;
    }

    /** The test's id; a variant outside a test (a dynamic variable's value) is its own experiment. */
    public long getExperimentId() {
        // For example, testId 7 and id 42 give 7, while testId null and id 42 give 42.
        return testId == null ? id : testId;
    }

    public String getKey() {
        return name;
    }

    public String getExperimentName() {
        return name;
    }

    public String getTestName() {
        return name;
    }

    public String getVariantName() {
        return label;
    }

    public String getVariantKey() {
        return variantKey;
    }

    public int getCycle() {
        return cycle;
    }

    public Long getStartTime() {
        return startTime;
    }

    public List<Flags> getFlags() {
        return flags;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return targeting.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return rules.getConditions();
    }

    @Override
    public List<ViewMatcher> getChildren() {
        return Collections.<ViewMatcher>unmodifiableList(flags);
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
