/*
 * Reads one boolean preference into a shared AtomicReference, so the caller that queued this task
 * can take the result once it has run. The result is the stored boolean, or defValue when the key
 * is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsBooleanReader extends BaseTask {
    SharedPrefsBooleanReader(ContextProvider owner, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }
    
    @Override
    public void run() {
        // Lets this read touch disk even under a policy that forbids it. The finally puts the
        // earlier policy back even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            this.value.set(this.owner.getPreferences(this.appContext).getBoolean(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
    
    final Context appContext;
    
    final boolean defValue;
    
    final String key;
    
    final ContextProvider owner;
    
    final AtomicReference value;
}
