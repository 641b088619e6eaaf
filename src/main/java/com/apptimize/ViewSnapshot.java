/*
 * Gives each property of a view the value a change should see: the reader maps the name to an
 * override key, a stored override is returned when present, and otherwise the live value is read
 * from the view. Any name the view lacks, and any read that throws, gives null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/** A view's properties as a change sees them: an override wins over the live value. */
class ViewSnapshot implements ValueResolver {
    private final PropertyReader reader;
    private final View view;
    private final Map<OverrideKey<?, ?, ?>, Object> overrides;

    ViewSnapshot(PropertyReader reader, View view, Map<OverrideKey<?, ?, ?>, Object> overrides) {
        this.reader = reader;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object resolve(String name) {
        OverrideKey<?, ?, ?> key = reader.findKey(view, name);
        // No property of that name on the view gives null, which matchScore then compares against
        // the filter value.
        if (key == null) {
            return null;
        }
        // containsKey is used so that an override stored as null still wins over the live value.
        if (overrides.containsKey(key)) {
            return overrides.get(key);
        }
        try {
            return key.read(view);
        } catch (Exception e) {
            return null;
        }
    }
}
