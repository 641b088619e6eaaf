/*
 * Runs Apptimize.setup against a local dashboard server whose address comes from the settings
 * passed in. Each test first resets the facade's static state, writes the server's command file
 * and registers a variable. Polling then waits until the SDK exists. One test reads the frames the
 * server receives. The other drives the dashboard delegate directly and reads the experiment state
 * it changes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DashboardStub;

/** Setup through the facade joins the dashboard at the address of its settings, and hands its commands a delegate. */
@RunWith(RobolectricTestRunner.class)
public class DashboardSetupTest {
    private DashboardStub dashboard;

    /**
     * Clearing the static sdk, kill switch and latch lets setup run afresh in every test.
     */
    @Before
    public void setUp() throws Exception {
        Apptimize.sdk = null;
        Apptimize.killSwitch = null;
        Apptimize.metadataApplied = new CountDownLatch(1);
        Context app = RuntimeEnvironment.getApplication();
        // The server reads its commands from this file, one per line.
        Path commands = Files.createTempFile(app.getCacheDir().toPath(), "commands", ".txt");
        Files.write(commands, "{\"\":\"\"}".getBytes(StandardCharsets.UTF_8));
        dashboard = DashboardStub.start(0, commands);
        // Created before setup so the variable is among those sent on connecting.
        ApptimizeVar.createString("joined", "yes");
        Properties settings = new Properties();
        // The settings carry only the server's url, which setup uses as the dashboard address.
        settings.setProperty("", dashboard.url());
        Apptimize.setup(app, "app-key", new ApptimizeOptions(), settings);
        // Setup finishes in the background, so the test polls until the SDK is set.
        UploadTest.settle(() -> Apptimize.sdk != null);
    }

    @After
    public void close() throws Exception {
        // Closes the SDK's dashboard only if setup made one, then the server.
        if (Apptimize.sdk != null && Apptimize.sdk.getDashboard() != null) {
            Apptimize.sdk.getDashboard().close();
        }
        dashboard.close();
    }

    @Test
    public void theDashboardOfTheSettingsGetsTheVariablesAndTheAttributeKeysAndItsCommandReachesTheDelegate() throws Exception {
        // Showing an activity brings the app to the front, which opens the dashboard session.
        Robolectric.buildActivity(Activity.class).setup();
        // On connecting: the variables and the attribute keys; its command (initialise) sends them again.
        UploadTest.settle(() -> dashboard.received().size() >= 4);
        assertTrue(dashboard.received().get(0).contains("\"joined\""));
        // Frames 0 and 2 both carry the variable: the first from connecting, the second resent by
        // the command.
        assertTrue(dashboard.received().get(2).contains("\"joined\""));
        Apptimize.setAttribute(Namespace.USER, "plan", "gold");
        // A later attribute change sends a fifth frame naming the attribute.
        UploadTest.settle(() -> dashboard.received().size() >= 5 && dashboard.received().get(4).contains("\"plan\""));
    }

    @Test
    public void theDelegateAppliesANewConfigAndForcesVariantsOnAndOff() throws Exception {
        final AtomicInteger processed = new AtomicInteger();
        // Counts processing runs so the test can wait for each change the delegate makes.
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        // The delegate the session hands its commands to, called here directly.
        Listener delegate = Apptimize.sdk.getDashboard().delegate;
        final ExperimentManager manager = Apptimize.sdk.getExperimentManager();
        JSONArray flags = new JSONArray().put(new JSONObject()
                .put("type", "string").put("name", "joined").put("value", "from the dashboard"));
        delegate.onNewConfig(new JSONObject().put("metadata", FacadeTest.metadata(flags)));
        // Created after the new config, so its value comes from the config instead of the default.
        final ApptimizeVar<String> joined = ApptimizeVar.createString("joined", "yes");
        UploadTest.settle(() -> "from the dashboard".equals(joined.value()) && processed.get() > 0);

        int before = processed.get();
        // Enabling variant 21 forces it on; the id is read back as a Long.
        delegate.onEnabledChange(new JSONObject().put("variantId", 21));
        UploadTest.settle(() -> processed.get() > before);
        assertEquals(Collections.singleton(21L), manager.getCurrentState().getParticipantIds());
        delegate.onDisabledChange(new JSONObject().put("variantId", 21));
        // Checked with no wait, so disabling takes effect within the call.
        assertEquals(Collections.emptySet(), manager.getCurrentState().getParticipantIds());
        delegate.onEnabledChange(new JSONObject().put("variantId", 21));
        delegate.onReset(new JSONObject());
        // Reset clears a forced variant as disabling does, again within the call.
        assertEquals(Collections.emptySet(), manager.getCurrentState().getParticipantIds());
    }
}
