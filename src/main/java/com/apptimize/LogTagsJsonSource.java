package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
  public JSONObject load() {
    return JsonMapUtils.toJsonObject(owner.mappings);
  }

  @Override
  public void apply(JSONObject json) {
    if (json == null) {
      SdkLogger.info(LogTags.TAG, "".intern());
      return;
    }

    Map<String, Collection<String>> loaded = (Map<String, Collection<String>>) JsonMapUtils.toMap((Object) json);
    Map<String, Set<String>> parsed = new HashMap<String, Set<String>>();
    for (Map.Entry<String, Collection<String>> entry : loaded.entrySet()) {
      parsed.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<String>(entry.getValue())));
    }

    owner.mappings = Collections.unmodifiableMap(parsed);
  }
}
