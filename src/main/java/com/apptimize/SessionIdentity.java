/*
 * Keeps attribute maps per Namespace behind one lock and merges them on demand for the user,
 * session and device views, for an EntryFilter, and for the upload identity. Writers call putAll,
 * which reports whether anything actually changed, and clear. Readers always get fresh maps, so
 * later writes never show through a returned map. The constructor hands the ConfigSource a
 * SessionIdentityJsonSource bound to this object.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The attributes of the user, session and device by Namespace; the device info of the last run is loaded
 * from a ConfigSource.
 */
class SessionIdentity {
    static final String TAG = SessionIdentity.class.getSimpleName();
    /**
     * Order matters: getAttributes copies these in turn, so on a shared key USER_HISTORY wins over
     * USER_TARGETING, and so on back to USER.
     */
    private static final Namespace[] USER = {
            Namespace.USER, Namespace.USER_PROFILE, Namespace.USER_SEGMENTS, Namespace.USER_TARGETING, Namespace.USER_HISTORY};
    private final Map<Namespace, Map<String, Object>> attributes =
            new EnumMap<Namespace, Map<String, Object>>(Namespace.class);
    /**
     * Null until set; forDevice then sends null as "lastDevice".
     */
    DeviceInfo deviceInfo;

    SessionIdentity(ConfigSource storage) {
        storage.register(new SessionIdentityJsonSource(this));
    }

    /** True if any value changed. */
    synchronized boolean putAll(Namespace namespace, Map<String, Object> values) {
        // Null values change nothing and create no namespace map; an empty map does create one and
        // returns false.
        if (values == null) {
            return false;
        }
        Map<String, Object> current = attributes.get(namespace);
        if (current == null) {
            current = new HashMap<String, Object>();
            attributes.put(namespace, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            boolean present = current.containsKey(entry.getKey());
            Object old = current.put(entry.getKey(), entry.getValue());
            // A new key counts as a change even when its value is null. For example, with {a=1}
            // stored, {a=1} gives false, while {a=2} or {b=null} gives true.
            changed |= !present || !ValueComparisons.equalsNullSafe(old, entry.getValue());
        }
        return changed;
    }

    synchronized Object get(Namespace namespace, String key) {
        Map<String, Object> values = attributes.get(namespace);
        // Null alike for an unknown namespace, an unknown key and a key stored with null.
        return values == null ? null : values.get(key);
    }

    synchronized void clear(Namespace namespace) {
        attributes.remove(namespace);
    }

    synchronized Map<String, Object> getAttributes(Namespace... namespaces) {
        // A fresh map on every call; later namespaces in the argument list overwrite earlier ones
        // on the same key.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Namespace namespace : namespaces) {
            if (attributes.containsKey(namespace)) {
                result.putAll(attributes.get(namespace));
            }
        }
        return result;
    }

    Map<String, Object> getUserAttributes() {
        return getAttributes(USER);
    }

    Map<String, Object> getSessionAttributes() {
        return getAttributes(Namespace.SESSION);
    }

    Map<String, Object> getDeviceAttributes() {
        return getAttributes(Namespace.PROPERTIES);
    }

    /** The sender's identity in an upload: this run's device and, when saved, the last run's. */
    HashMap<String, Object> forDevice(DeviceInfo device) {
        HashMap<String, Object> identity = new HashMap<String, Object>();
        try {
            // If converting this device throws, neither key is set; if converting the last device
            // throws, "device" stays and "lastDevice" is absent.
            identity.put("device", JsonUtil.toMap(device.toJson()));
            identity.put("lastDevice", deviceInfo == null ? null : JsonUtil.toMap(deviceInfo.toJson()));
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, "No device in the identity", e);
        }
        return identity;
    }

    synchronized Map<String, Object> getFiltered(EntryFilter filter) {
        Map<String, Object> result = new HashMap<String, Object>();
        // EnumMap walks namespaces in declaration order, so a key matching in several namespaces
        // takes the value from the last of them.
        for (Map<String, Object> values : attributes.values()) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (filter.matches(entry)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }
}
