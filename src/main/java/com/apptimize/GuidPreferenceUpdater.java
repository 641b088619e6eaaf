/*
 * An edit callback that reads the stored install id and, only when there is none, puts a new
 * random UUID into the same editor; either way, the id ends up in the shared reference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates the install id inside the locked edit unless another process stored one first.
 */
class GuidPreferenceUpdater implements PreferencesEditor {
    final AtomicReference<String> guid;

    GuidPreferenceUpdater(AtomicReference<String> guid) {
        this.guid = guid;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        String stored = settings.getString(AppDeviceUtils.strings[43], null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            editor.putString(AppDeviceUtils.strings[43], stored);
        }
        // Set in both branches, so after a call the reference holds the id that is stored or about
        // to be stored.
        guid.set(stored);
    }
}
