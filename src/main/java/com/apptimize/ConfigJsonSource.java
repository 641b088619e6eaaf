/*
 * Bridges a ConfigStore's config and JSON: load serializes the current config through toJson, and
 * apply replaces it with a ConfigParser result, while a null object is only logged.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Input source for Config.
 */
class ConfigJsonSource extends JsonSource<JSONObject> {
  final ConfigStore owner;

  ConfigJsonSource(ConfigStore owner) {
    this.owner = owner;
  }

  @Override
  public String getName() {
    return "".intern();
  }

  @Override
  public JSONObject load() {
    return owner.config.toJson();
  }

  @Override
  public void apply(JSONObject json) {
    if (json == null) {
      ApptimizeLogger.info(ConfigStore.TAG, "".intern());
      return;
    }

    owner.config = ConfigParser.parse(json);
  }
}
