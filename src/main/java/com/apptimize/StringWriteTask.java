/*
 * Adds one putString to an editor it is handed. Committing or applying the edit is left to whoever
 * calls editPreferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringWriteTask implements PreferencesEditor {
    final ContextProvider contextProvider;
    final String key;
    final String value;

    StringWriteTask(ContextProvider contextProvider, String key, String value) {
        this.contextProvider = contextProvider;
        this.key = key;
        this.value = value;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        // A null value removes the key, as SharedPreferences.Editor treats it.
        editor.putString(key, value);
    }
}
