/*
 * Callback handed both the SharedPreferences and an editor for them, so it can read and change
 * settings in one place.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferencesEditor {
    void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor);
}
