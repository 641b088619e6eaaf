/*
 * restore and store are the final entry points that move one named section between a saved
 * JSONObject and the subclass's apply and load.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named section of a saved document (ConfigSource): load() gives the state to save, apply() takes back
 * what was saved (null: nothing was). An optional source may have nothing to save; its saved section is then kept.
 */
abstract class JsonSource<T> {
    public abstract String getName();

    public abstract T load() throws JSONException;

    public abstract void apply(T value);

    public boolean isOptional() {
        return false;
    }

    @SuppressWarnings("unchecked")
    final void restore(JSONObject saved) {
        // A null document and a missing section both reach apply as null; the cast is unchecked,
        // so a value of the wrong type fails only where apply uses it as T.
        apply((T) (saved == null ? null : saved.opt(getName())));
    }

    final void store(JSONObject document) throws JSONException {
        T value = load();
        // A null load removes the section unless the source is optional. An optional source with
        // nothing to save leaves the section already in the document, so its earlier value
        // survives the save.
        if (value != null) {
            document.put(getName(), value);
        } else if (!isOptional()) {
            document.remove(getName());
        }
    }
}
