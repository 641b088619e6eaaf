/*
 * Writes one boolean into shared preferences when handed an editor, without reading the current
 * settings.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanWriteTask implements PreferencesEditor {
    final ContextProvider contextProvider;
    final String key;
    final Boolean value;

    BooleanWriteTask(ContextProvider contextProvider, String key, Boolean value) {
        this.contextProvider = contextProvider;
        this.key = key;
        this.value = value;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        // Only the editor is touched; committing it is left to the caller.
        editor.putBoolean(key, value);
    }
}
