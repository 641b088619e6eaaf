/*
 * Runs the SDK's public calls once and prints each result through print. onCreate registers both
 * listeners and, if the Application's listener has already raised its processed flag, calls
 * onExperimentsProcessed itself. The started flag keeps a second notification from repeating the
 * first batch. Because the user id change is only queued, the second batch waits in onTestEnrolled
 * until getCustomerUserId reports "alice". The static done flag, polled by RunExample's host loop,
 * marks the whole run finished.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.Namespace;

import java.util.Map;

/**
 * Once the SDK has processed the experiments (before or after this activity was created), calls the public jobs and prints what each returned. The user id
 * change is queued; the rest follows when the listener is told the test was enrolled anew for the new user.
 */
public class ExampleActivity extends Activity
        implements Apptimize.OnExperimentsProcessedListener, Apptimize.OnTestEnrollmentChangedListener {
    /**
     * Static so RunExample's host can poll it without holding the Activity. Once it is true, later
     * enrollment callbacks print only their first line and return.
     */
    static volatile boolean done;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.addOnExperimentsProcessedListener(this);
        Apptimize.setOnTestEnrollmentChangedListener(this);
        // Covers processing that finished before this activity registered its own listener; if
        // processing ends later, the registered listener calls in instead.
        if (ExampleApplication.processed) {
            onExperimentsProcessed();
        }
    }

    @Override
    public void onExperimentsProcessed() {
        // Both the direct call in onCreate and the listener can reach this method, so the first
        // batch runs only once.
        if (started) {
            return;
        }
        started = true;
        print("greeting.value()", ApptimizeVar.createString("greeting", "Hello (default)").value());
        Checkout checkout = new Checkout();
        Apptimize.runTest("checkout", checkout);
        print("runTest(checkout) ran", checkout.ran);
        Apptimize.track("purchase");
        print("track(purchase)", "done");
        Apptimize.track("revenue", 9.99);
        print("track(revenue, 9.99)", "done");
        Apptimize.setCustomerUserId("alice");
        print("setCustomerUserId(alice)", "queued");
    }

    @Override
    public void onTestUnenrolled(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        print("listener: unenrolled", info.getTestName() + " (" + reason + ")");
    }

    @Override
    public void onTestEnrolled(ApptimizeTestInfo info) {
        print("listener: enrolled", info.getTestName() + " in " + info.getEnrolledVariantName());
        // Every enrollment callback gets this far. Only those that arrive after the id change has
        // taken effect, and before the run is done, go on to the second batch.
        if (done || !"alice".equals(Apptimize.getCustomerUserId())) {
            return;
        }
        print("getCustomerUserId()", Apptimize.getCustomerUserId());
        Apptimize.setAttribute(Namespace.USER, "plan", "gold");
        print("getAttributes(USER)", Apptimize.getAttributes(Namespace.USER));
        for (Map.Entry<String, ApptimizeTestInfo> test : Apptimize.getTestInfo().entrySet()) {
            print("getTestInfo()", test.getKey() + ": variant " + test.getValue().getEnrolledVariantName()
                    + ", user " + test.getValue().getCustomerUserId());
        }
        Apptimize.sendResults();
        print("sendResults()", "done");
        Apptimize.clearAllData(false);
        print("clearAllData(false)", "done");
        // Set last, so the host loop stops only after every call above has printed.
        done = true;
    }

    /** A code-block test: the SDK runs the variant method the config names (public, so it can call it). */
    public static class Checkout extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void fastCheckout() {
            ran = "fastCheckout";
        }
    }

    /**
     * Every line starts with "example:" so the run's own output stands apart from other logging.
     */
    private static void print(String call, Object result) {
        System.out.println("example: " + call + " -> " + result);
    }
}
