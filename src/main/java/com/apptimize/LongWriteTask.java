/*
 * A preferences edit that puts one long value under key in the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongWriteTask implements PreferencesEditor {
    final ContextProvider contextProvider;
    final String key;
    final Long value;

    LongWriteTask(ContextProvider contextProvider, String key, Long value) {
        this.contextProvider = contextProvider;
        this.key = key;
        this.value = value;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        // putLong takes a primitive, so the Long is unboxed and a null value throws
        // NullPointerException; the edit is not committed here.
        editor.putLong(key, value);
    }
}
