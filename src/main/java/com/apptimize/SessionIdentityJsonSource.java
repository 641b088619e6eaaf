/*
 * Optional JSON source that only reads: load returns null, and apply logs and then sets the
 * owner's deviceInfo from DeviceInfo.fromJson when it gets a non-null object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Input source for device info.
 */
class SessionIdentityJsonSource extends JsonSource<JSONObject> {
  final SessionIdentity owner;

  SessionIdentityJsonSource(SessionIdentity owner) {
    this.owner = owner;
  }

  @Override
  public String getName() {
    return "".intern();
  }

  @Override
  public JSONObject load() {
    return null;
  }

  @Override
  public boolean isOptional() {
    return true;
  }

  @Override
  public void apply(JSONObject json) {
    if (json == null) {
      // Null, which load itself returns, leaves deviceInfo unchanged and logs nothing.
      return;
    }

    ApptimizeLogger.info(SessionIdentity.TAG, "".intern());
    owner.deviceInfo = DeviceInfo.fromJson(json);
  }
}
