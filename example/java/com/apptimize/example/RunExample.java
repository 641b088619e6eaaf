/*
 * Starts a server stub that serves example/metadata.json and publishes the stub's /metadata URL as
 * the example.server property, which ExampleApplication reads. It then runs Host through JUnit.
 * Host builds the Activity under Robolectric and pumps the main looper until ExampleActivity.done
 * is set. Any failures are printed, the stub is stopped, and the process exits with 0 on success
 * and 1 otherwise.
 */
package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ServerStub;

/**
 * Starts the server stub with example/metadata.json and runs the example app under Robolectric (its Android host):
 * the Application sets the SDK up, the Activity calls it and prints what it returned.
 * Args: [port] (0: a free one).
 */
public class RunExample {
    public static void main(String[] args) throws Exception {
        ServerStub stub = ServerStub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get("example", "metadata.json"), null);
        // Set before runClasses because the Application's onCreate reads the property when
        // Robolectric starts the app.
        System.setProperty("example.server", stub.url("/metadata"));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getMessage());
        }
        stub.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Android host: launches the Activity and runs the main looper until it is done. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = ExampleApplication.class, sdk = 35)
    public static class Host {
        @Test
        public void run() throws Exception {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // 400 rounds of idling, each followed by a 25 ms sleep, make the 10 s budget named in
            // the error: 400 × 25 ms = 10 000 ms, plus the time each idle takes.
            for (int i = 0; i < 400 && !ExampleActivity.done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            if (!ExampleActivity.done) {
                throw new AssertionError("the SDK processed no experiments within 10 s");
            }
        }
    }
}
