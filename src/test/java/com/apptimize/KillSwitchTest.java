/*
 * Checks the config cache's kill switch: a server response whose list contains this install's
 * identifier turns the SDK off, and that decision is stored. A cache constructed later in the same
 * app therefore starts off too, and an empty list turns it back on. The boolean from log follows
 * the state, false while active and true once off. flushPending reports a STATE_RESET only for a
 * cache that started in the off state. A second test checks that cleanupOldFiles, and not the
 * constructor, deletes cached response files and keeps their directory.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.ApptimizeOptions.LogLevel;

@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    private Context context;
    private Environment env;
    private String installId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PreferencesTest.freshPreferences();
        env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
        // The identifier is read once here so the responses built below can list this very
        // install.
        installId = AppDeviceUtils.getStoredIdentifier(context, env);
    }

    /**
     * Builds a server response whose list holds the given install ids, in order; with no ids the
     * list is empty.
     */
    private static JSONObject response(String... ids) throws Exception {
        // the response's keys are read through the blank string table: ""
        return new JSONObject().put("", new JSONArray(ids));
    }

    @Test
    public void serverListingThisInstallTurnsItOffAndTheListPersists() throws Exception {
        ApptimizeConfigCache cache = new ApptimizeConfigCache(context, env, false, true);
        assertTrue(cache.isActive());
        // While active, log returns false and the flush reports no reset.
        assertFalse(cache.log(LogLevel.ERROR, "t", "m"));
        cache.flushPending(env);
        assertEquals(Collections.emptyList(), StallTest.reports("STATE_RESET"));

        // A list naming only other installs leaves this one active.
        cache.applyServerConfig(response("another-install"));
        assertFalse(cache.log(LogLevel.ERROR, "t", "m"));
        // Once its own id is listed, log returns true even at VERBOSE and the cache reports itself
        // inactive.
        cache.applyServerConfig(response("another-install", installId));
        assertTrue(cache.log(LogLevel.VERBOSE, "t", "m"));
        assertFalse(cache.isActive());

        // A fresh cache reads the stored off state at construction, and its flush reports exactly
        // one STATE_RESET.
        ApptimizeConfigCache nextStart = new ApptimizeConfigCache(context, env, false, true);
        assertTrue(nextStart.log(LogLevel.INFO, "t", "m"));
        assertFalse(nextStart.isActive());
        nextStart.flushPending(env);
        assertEquals(1, StallTest.reports("STATE_RESET").size());

        // An empty list clears the stored off state, so the next cache built starts active again.
        nextStart.applyServerConfig(response());
        assertTrue(new ApptimizeConfigCache(context, env, false, true).isActive());
    }

    @Test
    public void cleanupTakesTheCachedResponseFiles() throws Exception {
        File leftover = CacheFiles.getFile(context, "old");
        Files.write(leftover.toPath(), new byte[]{'{', '}'});
        // Constructing a cache, even with this third argument true, leaves the leftover file in
        // place.
        new ApptimizeConfigCache(context, env, true, true);
        assertTrue(leftover.exists());
        ApptimizeConfigCache.cleanupOldFiles(context, env);
        assertFalse(leftover.exists());
        assertTrue(CacheFiles.getDirectory(context).isDirectory());
    }
}
