package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

import java.util.Properties;

/** Sets the SDK up at launch, against the server named in the system property example.server. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Properties settings = new Properties();
        // The SDK reads every setting under the key "" (its key strings are blank).
        settings.setProperty("", System.getProperty("example.server"));
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions(), settings);
    }
}
