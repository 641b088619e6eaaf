/*
 * Holds a device description and an SDK version, taken from AppDeviceUtils or from JSON, and
 * writes them back as JSON with the same two keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device the SDK runs on, as reported to the servers.
 */
class DeviceInfo {
    private final String description;
    private final String sdkVersion;

    DeviceInfo(String description, String sdkVersion) {
        this.description = description;
        this.sdkVersion = sdkVersion;
    }

    static DeviceInfo current() {
        return new DeviceInfo(AppDeviceUtils.getDeviceDescription(), AppDeviceUtils.getSdkVersion());
    }

    static DeviceInfo fromJson(JSONObject json) {
        // A missing key gives null, because optString is given null as its fallback.
        return new DeviceInfo(json.optString("description", null), json.optString("sdkVersion", null));
    }

    JSONObject toJson() throws JSONException {
        // org.json's put with a null value stores no key, so a field read as missing is written as
        // missing again.
        return new JSONObject().put("description", description).put("sdkVersion", sdkVersion);
    }
}
