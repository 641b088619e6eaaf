/*
 * Moves LogTags mappings to and from JSON: load converts owner.mappings through JsonUtil, and
 * apply rebuilds them as an unmodifiable map of unmodifiable tag sets.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input source for log tags.
 */
class LogTagsJsonSource extends JsonSource<JSONObject> {
  final LogTags owner;

  LogTagsJsonSource(LogTags owner) {
    this.owner = owner;
  }

  @Override
  public String getName() {
    return "".intern();
  }

  @Override
  public JSONObject load() throws JSONException {
    return JsonUtil.toJsonObject(owner.mappings);
  }

  @Override
  public void apply(JSONObject json) {
    if (json == null) {
      ApptimizeLogger.info(LogTags.TAG, "".intern());
      return;
    }

    // Unchecked cast: each JSON value is assumed to convert to a collection of strings.
    Map<String, Collection<String>> loaded = (Map<String, Collection<String>>) JsonUtil.toMap(json);
    Map<String, Set<String>> parsed = new HashMap<String, Set<String>>();
    for (Map.Entry<String, Collection<String>> entry : loaded.entrySet()) {
      // Copying into a HashSet drops duplicate tags, so a list of a, a, b becomes the set {a, b}.
      parsed.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<String>(entry.getValue())));
    }

    // Assigning one new map replaces the mappings in a single step; a null object returns earlier
    // and leaves the previous mappings in place.
    owner.mappings = Collections.unmodifiableMap(parsed);
  }
}
