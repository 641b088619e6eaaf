/*
 * The base of config leaves. parse() reads the shared targeting and rules, then picks the concrete
 * subclass by the "type" field; subclasses' toJson() writes them back through addConditions. As a
 * ViewMatcher, a leaf exposes targeting conditions as primary items, rules conditions as secondary
 * items, and no children. In matches it passes itself to the filter's Flags overload.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A leaf of the config tree: a variable value or a visual payload, with its targeting and rules. */
public abstract class Flags implements ViewMatcher, Node {
    final Targeting targeting;
    final Rules rules;

    Flags(Targeting targeting, Rules rules) {
        this.targeting = targeting;
        this.rules = rules;
    }

    /**
     * Throws JSONException for a non-object, a missing "type", a missing "name" on non-payload
     * flags, or an unknown type.
     */
    public static Flags parse(Object json, Environment dispatcher) throws JSONException {
        if (!(json instanceof JSONObject)) {
            throw new JSONException("Not a flag: " + json);
        }
        JSONObject o = (JSONObject) json;
        Targeting targeting = Targeting.fromJson(o, dispatcher);
        Rules rules = Rules.fromJson(o, dispatcher);
        String type = o.getString("type");
        // Payload flags are handled before "name" is read, so they need no name.
        if (type.equals(PayloadFlag.TYPE)) {
            return new PayloadFlag(SessionPayload.fromJson(o.getJSONObject("payload")), targeting, rules);
        }
        String name = o.getString("name");
        boolean isDefault = o.optBoolean("default");
        // org.json's isNull is true both for a JSON null and for an absent key, so either one
        // gives string, integer and double flags a null value.
        boolean isNull = o.isNull("value");
        if (type.equals(StringFlag.TYPE)) {
            return new StringFlag(name, isNull ? null : o.getString("value"), isDefault, targeting, rules);
        }
        if (type.equals(IntegerFlag.TYPE)) {
            return new IntegerFlag(name, isNull ? null : o.getInt("value"), isDefault, targeting, rules);
        }
        if (type.equals(DoubleFlag.TYPE)) {
            return new DoubleFlag(name, isNull ? null : o.getDouble("value"), isDefault, targeting, rules);
        }
        if (type.equals(TestMethodSpec.TYPE)) {
            return new TestMethodSpec(name, o.getString("value"), isDefault, targeting, rules);
        }
        throw new JSONException("Unknown flag type " + type);
    }

    public abstract JSONObject toJson();

    /**
     * Writes the targeting fields, then the rules fields, into the given object and returns it for
     * chaining.
     */
    JSONObject addConditions(JSONObject json) throws JSONException {
        targeting.addToJson(json);
        rules.addToJson(json);
        return json;
    }

    /**
     * Does nothing here; IdentityCollector passes its payload list to this method for every
     * non-variable flag, so an overriding subclass contributes payloads there.
     */
    void collectStyles(List styles) {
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
        return Collections.emptyList();
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
