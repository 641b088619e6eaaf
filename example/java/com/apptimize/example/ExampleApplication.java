/*
 * Builds the SDK's settings from the example.server system property, queues a listener that raises
 * the processed flag, and then calls setup with a fresh ApptimizeOptions and the fixed app key.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

import java.util.Properties;

/** Sets the SDK up at launch, against the server named in the system property example.server. */
public class ExampleApplication extends Application {
    /** Whether the SDK has processed the experiments (told on the main thread). */
    static volatile boolean processed;

    @Override
    public void onCreate() {
        super.onCreate();
        Properties settings = new Properties();
        // The SDK reads every setting under the key "" (its key strings are blank).
        settings.setProperty("", System.getProperty("example.server"));
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                // Read by ExampleActivity.onCreate, which uses it to catch processing that
                // finished before the activity existed.
                processed = true;
            }
        });
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions(), settings);
    }
}
