package com.apptimize;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DashboardStub;

/** Setup through the facade joins the dashboard at the address of its settings. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    @Test
    public void theDashboardOfTheSettingsGetsTheVariablesAndTheAttributeKeysOfTheApp() throws Exception {
        Apptimize.B = null;
        Apptimize.e = null;
        Apptimize.t = new CountDownLatch(1);
        Context app = RuntimeEnvironment.getApplication();
        Path commands = Files.createTempFile(app.getCacheDir().toPath(), "commands", ".txt");
        Files.write(commands, "{\"\":\"\"}".getBytes(StandardCharsets.UTF_8));
        final DashboardStub dashboard = DashboardStub.start(0, commands);
        try {
            ApptimizeVar.createString("joined", "yes");
            Properties settings = new Properties();
            settings.setProperty("", dashboard.url());
            Apptimize.setup(app, "app-key", new ApptimizeOptions(), settings);
            UploadTest.settle(() -> Apptimize.B != null);
            Robolectric.buildActivity(Activity.class).setup();
            UploadTest.settle(() -> dashboard.received().size() >= 2);
            assertTrue(dashboard.received().get(0).contains("\"joined\""));
            Apptimize.setAttribute(Namespace.USER, "plan", "gold");
            UploadTest.settle(() -> dashboard.received().size() >= 3 && dashboard.received().get(2).contains("\"plan\""));
        } finally {
            if (Apptimize.B != null && Apptimize.B.i() != null) {
                Apptimize.B.i().close();
            }
            dashboard.close();
        }
    }
}
