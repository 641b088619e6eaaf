/*
 * Holds one variable's type, name, value and default flag on top of the targeting and rules it
 * inherits, and defines equality and a JSON form over those four fields. Equality ignores the
 * inherited targeting and rules.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A dynamic variable's value; equal to another of the same kind, name, value and default flag. */
public abstract class VariableValue extends Flags {
    private final String type;
    private final String name;
    private final Object value;
    private final boolean isDefault;

    VariableValue(String type, String name, Object value, boolean isDefault, Targeting targeting, Rules rules) {
        super(targeting, rules);
        this.type = type;
        this.name = name;
        this.value = value;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        try {
            return addConditions(new JSONObject().put("type", type).put("name", name)
                    .put("value", value == null ? JSONObject.NULL : value).put("default", isDefault));
        } catch (JSONException e) {
            // JSONException is rethrown unchecked because toJson declares no checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VariableValue)) {
            return false;
        }
        VariableValue other = (VariableValue) o;
        return type.equals(other.type) && name.equals(other.name) && isDefault == other.isDefault
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // isDefault is left out of the hash; this stays consistent with equals, because equal
        // objects still share type, name and value.
        return (type.hashCode() * 31 + name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return type + " " + name + "=" + value;
    }
}
