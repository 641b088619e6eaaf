/*
 * A bound service whose binder is taken from the hub Messenger at each bind.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Runs in the app's main process (declared in the SDK's manifest): another process of the app binds to it to join
 * the main process's hub (ProcessMessageHub), whose Messenger's binder it hands out.
 */
public class HubService extends Service {
    /** The main process's hub, set at setup; null until then. */
    static volatile Messenger hub;

    @Override
    public IBinder onBind(Intent intent) {
        // Reads the volatile field once; before setup has stored a Messenger it returns null, so a
        // process that binds that early gets no channel.
        return hub == null ? null : hub.getBinder();
    }
}
