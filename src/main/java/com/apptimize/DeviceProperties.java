/*
 * Copies every key and value of the JSON object from AppDeviceUtils.buildDeviceInfo into a map
 * once, at construction. All later lookups read that map and never re-read the device. If a
 * JSONException interrupts the copy, the keys copied so far stay and the rest are absent.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's and device's properties (AppDeviceUtils.buildDeviceInfo) that targeting reads and the results carry. */
class DeviceProperties implements PropertyStore {
    static final String TAG = DeviceProperties.class.getSimpleName();
    /**
     * Filled only in the constructor; no method changes it afterwards.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    DeviceProperties(Context context) {
        try {
            JSONObject info = AppDeviceUtils.buildDeviceInfo(context, false);
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, info.get(key));
            }
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, "No device properties", e);
        }
    }

    @Override
    public Object getValue(String propertyKey) {
        // An unknown key and a key stored with a null value both give null; hasKey tells them
        // apart.
        return values.get(propertyKey);
    }

    @Override
    public boolean hasKey(String propertyKey) {
        return values.containsKey(propertyKey);
    }

    @Override
    public Map<String, Object> getValues() {
        // Callers get a copy, so changing the returned map leaves these properties unchanged.
        return new HashMap<String, Object>(values);
    }

    @Override
    public boolean isFlagSet(String name) {
        // Only a stored Boolean true counts. The string "true", a missing key or any other value
        // gives false.
        return Boolean.TRUE.equals(values.get(name));
    }
}
