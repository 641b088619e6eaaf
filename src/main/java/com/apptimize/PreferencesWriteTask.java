/*
 * Applies one batch of shared-preference edits synchronously. It fetches the preferences for the
 * app context and lets the editor callback change them. It then commits on the running thread
 * while StrictMode disk writes are allowed.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferencesWriteTask extends BaseTask {
    final ContextProvider preferences;
    final Context appContext;
    final PreferencesEditor modifier;

    PreferencesWriteTask(ContextProvider preferences, Context appContext, PreferencesEditor modifier) {
        this.preferences = preferences;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences sp = preferences.getPreferences(appContext);
        //	temporarily allow disk writes while committing
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = sp.edit();
            // The callback is given the preferences, so it can read current values, and the editor
            // that it writes into.
            modifier.editPreferences(sp, editor);
            // commit writes synchronously on this thread, which is why disk writes are allowed
            // above.
            editor.commit();
        } finally {
            // Because this runs in finally, the earlier policy is put back even when the callback
            // or commit throws.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
