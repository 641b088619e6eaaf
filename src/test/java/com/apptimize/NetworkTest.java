/*
 * Runs ApiClient against a local ServerStub and checks which RequestCallback method each kind of
 * answer reaches. startStub writes the metadata file the stub serves and starts the stub, and
 * Outcome records the callback. The second test loads the SDK through UploadTest.Sdk with two
 * metadata URLs, the first on a closed port. It checks that the fetched metadata enables the kill
 * switch for the listed install and exposes the server parameters in the manager's snapshot.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private ServerStub stub;

    @After
    public void stopStub() {
        if (stub != null) {
            stub.stop();
        }
    }

    static Environment env() {
        return new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
    }

    void startStub(String metadata) throws Exception {
        File file = new File(dir, "metadata.json");
        Files.write(file.toPath(), metadata.getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed, and port() and url() give the port actually in use.
        stub = ServerStub.start(0, file.toPath(), dir.toPath());
    }

    /** Records how a request ended. */
    static class Outcome<T> implements RequestCallback<T> {
        String kind;
        T result;

        @Override
        public void onSuccess(T result, HttpURLConnection connection) {
            kind = "success";
            this.result = result;
        }

        @Override
        public void onFailure() {
            kind = "failure";
        }

        @Override
        public void onEmptySuccess() {
            kind = "empty";
        }

        @Override
        public void onCancelled() {
            kind = "cancelled";
        }
    }

    /**
     * The assertions read the outcome at once, so they rely on client.post finishing and calling
     * back before it returns.
     */
    private <T> Outcome<T> post(ApiClient client, String url, String body) {
        Outcome<T> outcome = new Outcome<T>();
        client.post(url, body, outcome);
        return outcome;
    }

    @Test
    public void eachAnswerOfTheServerEndsInItsCallback() throws Exception {
        startStub("{\"version\": 3}");
        ApiClient client = new ApiClient(new ServerConfig(Collections.<String>emptyList(), null, null, null),
                new SecureRandom(), new DeviceInfo("device", "1"), "key", env(), null);

        // A metadata answer arrives parsed as a JSONObject and an upload answer as plain text, and
        // the stub keeps the uploaded body.
        Outcome<JSONObject> json = post(client, stub.url("/metadata"), "");
        assertEquals("success", json.kind);
        assertEquals(3, json.result.getInt("version"));
        Outcome<String> text = post(client, stub.url("/upload"), "{\"events\": []}");
        assertEquals("success", text.kind);
        assertEquals("stored upload 1", text.result.trim());
        assertEquals("{\"events\": []}", stub.uploads().get(0));

        // A missing image and an array body to the upload both end in failure, and an empty
        // metadata file ends in empty success.
        assertEquals("failure", post(client, stub.url("/images/none.png"), "").kind);
        assertEquals("failure", post(client, stub.url("/upload"), "[1]").kind);
        Files.write(new File(dir, "metadata.json").toPath(), new byte[0]);
        assertEquals("empty", post(client, stub.url("/metadata"), "").kind);
        int port = stub.port();
        stub.stop();
        stub = null;
        // After the stub stops, nothing listens on its port, so the same request ends in failure.
        assertEquals("failure", post(client, "http://127.0.0.1:" + port + "/metadata", "").kind);
    }

    @Test
    public void fetchedMetadataSwitchesListedInstallsOffAndSetsTheSdkParameters() throws Exception {
        // The install id is set explicitly so the served metadata can list exactly this install.
        InstallId.set("install-1");
        startStub(new JSONObject().put("version", 1).put("", new JSONArray().put("install-1"))
                .put("parameters", new JSONObject().put("shop", "https://shop/{id}")).toString());
        // Opening then closing a socket yields a port with nothing listening, so the success below
        // shows the load moved on to the second URL.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        UploadTest.Sdk sdk = new UploadTest.Sdk(RuntimeEnvironment.getApplication(), new ServerConfig(Arrays.asList(
                "http://127.0.0.1:" + closed.getLocalPort() + "/metadata", stub.url("/metadata")), null, null, null));
        assertFalse(sdk.killSwitch.isEnabled());
        sdk.load();
        assertTrue(sdk.killSwitch.isEnabled());
        assertEquals("https://shop/{id}", sdk.manager.createSnapshot().getParameters().get("shop"));
        sdk.manager.shutdown();
    }
}
