/*
 * Reads one long preference into a shared AtomicReference for the caller that queued the task. The
 * result is the stored long, or defValue when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsLongReader extends BaseTask {
    
    SharedPrefsLongReader(ContextProvider owner, AtomicReference value, Context appContext, String key, long defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }
    
    @Override
    public void run() {
        // Disk reads are allowed for this read alone. The finally restores the previous policy
        // even if the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

        try {
            this.value.set(this.owner.getPreferences(this.appContext).getLong(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
    
    final Context appContext;
    
    final long defValue;
    
    final String key;
    
    final ContextProvider owner;
    
    final AtomicReference value;
}
