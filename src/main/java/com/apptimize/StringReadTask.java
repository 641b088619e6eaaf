/*
 * Reads one string preference into a typed AtomicReference for the caller that queued the task.
 * The result is the stored string, or defValue when the key is absent, and defValue may itself be
 * null.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class StringReadTask extends BaseTask {
    final ContextProvider owner;
    final AtomicReference<String> value;
    final Context appContext;
    final String key;
    final String defValue;

    StringReadTask(ContextProvider owner, AtomicReference<String> value, Context appContext, String key,
            String defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The read may touch disk. The finally restores the earlier policy even if the read
        // throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            value.set(owner.getPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
