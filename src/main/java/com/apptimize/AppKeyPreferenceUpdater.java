/*
 * A PreferencesEditor that writes the app key into the editor under a key taken from
 * AppDeviceUtils.strings; the settings argument is not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class AppKeyPreferenceUpdater implements PreferencesEditor {
    final String appKey;

    AppKeyPreferenceUpdater(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        editor.putString(AppDeviceUtils.strings[41], appKey);
    }
}
