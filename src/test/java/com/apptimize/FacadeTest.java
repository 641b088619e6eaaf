/*
 * Drives the static facade end to end against a ServerStub that serves version 5 metadata: one
 * test, exp, whose variant has a greeting string and a checkout code block. startStub resets the
 * facade's static fields, which outlive a single test in the same JVM, then writes the metadata
 * and starts the stub. setUp passes the stub URL to setup and waits until an sdk exists and the
 * metadataApplied latch has reached zero. The checkout ApptimizeTest logs the method that ran into
 * ran, so tests can check which code block the config picked.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

/** The public jobs, called as an app calls them, against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ServerStub stub;
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void startStub() throws Exception {
        // These are reset first, because an sdk, kill switch, user id, listener or spent latch
        // left by an earlier test would otherwise carry into this one.
        Apptimize.sdk = null;
        Apptimize.killSwitch = null;
        Apptimize.metadataApplied = new CountDownLatch(1);
        Apptimize.customerUserId = null;
        Apptimize.enrollmentListener = null;
        JSONArray flags = new JSONArray()
                .put(new JSONObject().put("type", "string").put("name", "greeting").put("value", "Hello from the stub"))
                .put(new JSONObject().put("type", "method").put("name", "checkout").put("value", "fastCheckout"));
        File file = new File(app.getFilesDir(), "metadata.json");
        Files.write(file.toPath(), metadata(flags).toString().getBytes(StandardCharsets.UTF_8));
        stub = ServerStub.start(0, file.toPath(), null);
    }

    /** Metadata (version 5) whose one test (9) has one variant (21), with these flags, that every user is in. */
    static JSONObject metadata(JSONArray flags) throws Exception {
        JSONObject variant = new JSONObject().put("node", "variant").put("id", 21).put("testId", 9).put("name", "exp")
                .put("label", "B").put("cycle", 1).put("flags", flags);
        return new JSONObject().put("version", 5).put("children", new JSONArray()
                .put(new JSONObject().put("node", "entry").put("children", new JSONArray().put(variant))));
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private void setUp() throws Exception {
        Properties settings = new Properties();
        // The stub's metadata URL reaches setup through these settings.
        settings.setProperty("", stub.url("/metadata"));
        Apptimize.setup(app, "app-key", new ApptimizeOptions(), settings);
        // setup can return before the metadata is applied, so the tests wait for both the instance
        // and the latch.
        UploadTest.settle(() -> Apptimize.sdk != null && Apptimize.metadataApplied.getCount() == 0);
    }

    private final ApptimizeTest checkout = new ApptimizeTest() {
        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void fastCheckout() {
            ran.add("fastCheckout");
        }
    };

    @Test
    public void setupGivesVariablesAndCodeBlocksFromTheConfig() throws Exception {
        setUp();
        assertEquals("Hello from the stub", ApptimizeVar.createString("greeting", "default").value());
        // A variable missing from the config returns its default, here 7.
        assertEquals(Integer.valueOf(7), ApptimizeVar.createInteger("missing", 7).value());
        Apptimize.runTest("checkout", checkout);
        // An unknown code block name falls back to baseline, giving the expected fastCheckout then
        // baseline.
        Apptimize.runTest("unknown", checkout);
        assertEquals(java.util.Arrays.asList("fastCheckout", "baseline"), ran);
    }

    @Test
    public void trackedEventsAreUploaded() throws Exception {
        setUp();
        Apptimize.track("purchase");
        Apptimize.track("revenue", 9.5);
        Apptimize.sendResults();
        // After sendResults, the test waits until the uploads recorded by the stub contain the
        // purchase event.
        UploadTest.settle(() -> stub.uploads().toString().contains("purchase"));
    }

    @Test
    public void userIdChangeReenrollsAndTellsTheListener() throws Exception {
        final List<String> told = new ArrayList<String>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onTestEnrolled(ApptimizeTestInfo info) {
                told.add("enrolled " + info.getTestName());
            }

            @Override
            public void onTestUnenrolled(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                told.add(reason + " " + info.getTestName());
            }
        });
        setUp();
        // Whatever the listener logged during setup and this run is cleared, so only the id
        // change's callbacks are checked.
        Apptimize.runTest("checkout", checkout);
        told.clear();
        Apptimize.setCustomerUserId("alice");
        UploadTest.settle(() -> told.size() >= 2);
        assertEquals("alice", Apptimize.getCustomerUserId());
        // Order matters: the user first leaves with CUSTOMER_USER_ID_CHANGED, then enrols again.
        assertEquals("CUSTOMER_USER_ID_CHANGED exp", told.get(0));
        assertEquals("enrolled exp", told.get(1));
    }

    @Test
    public void clearDataThenSetUpAgain() throws Exception {
        setUp();
        Apptimize.setAttribute(Namespace.USER, "plan", "gold");
        final SdkInstance first = Apptimize.sdk;
        // After clearAllData(true), the wait needs a new non-null instance serving the stub's
        // greeting again, and the USER attribute set earlier must be gone.
        Apptimize.clearAllData(true);
        final ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "default");
        UploadTest.settle(() -> Apptimize.sdk != first && Apptimize.sdk != null && "Hello from the stub".equals(greeting.value()));
        assertNull(Apptimize.getAttributes(Namespace.USER).get("plan"));
    }

    @Test
    public void startSetsUpWithTheStoredAppKey() throws Exception {
        setUp();
        // With the instance cleared, start must set up again with the app key saved by the first
        // setup.
        Apptimize.sdk = null;
        Apptimize.start();
        UploadTest.settle(() -> Apptimize.sdk != null);
    }

    @Test
    public void callsBeforeSetupOrWhenDisabledDoNothing() throws Exception {
        // Before setup, variables give their defaults, code blocks run baseline, tracking does
        // nothing, and there is no test info.
        ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "default");
        assertEquals("default", greeting.value());
        Apptimize.runTest("checkout", checkout);
        Apptimize.track("purchase");
        assertNull(Apptimize.getTestInfo());
        setUp();
        // Once disabled, the same calls fall back again, the customer user id reads as empty, and
        // there is no test info.
        Apptimize.disable();
        assertEquals("default", greeting.value());
        Apptimize.runTest("checkout", checkout);
        assertEquals(java.util.Arrays.asList("baseline", "baseline"), ran);
        assertEquals("", Apptimize.getCustomerUserId());
        assertNull(Apptimize.getTestInfo());
    }

    @Test
    public void setupOnTheMainThreadReturnsOnceTheMetadataIsApplied() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("", stub.url("/metadata"));
        ApptimizeOptions options = new ApptimizeOptions();
        options.setUpdateMetaDataTimeout(5000L); // the longest wait MetadataWaitTask allows
        long started = System.currentTimeMillis();
        // On the test thread, which Robolectric runs as the main thread, setup blocks until the
        // metadata is applied. A limit of 2500 ms, half the 5000 ms timeout, shows it returned
        // when the metadata arrived rather than at the timeout.
        Apptimize.setup(app, "app-key", options, settings);
        long took = System.currentTimeMillis() - started;
        assertTrue("setup took " + took + " ms", took < 2500);
        assertEquals("Hello from the stub", ApptimizeVar.createString("greeting", "default").value());
    }
}
