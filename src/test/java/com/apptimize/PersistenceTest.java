/*
 * Checks what ConfigFile keeps on disk for the classes that store through it. These are
 * RemoteConfigManager's config and checksum, ChecksumTracker's first-seen timestamps and recorded
 * ranges, SessionIdentity's device info and LogTags' variant groups. Each test writes through one
 * ConfigFile and reads back through a new one on the same file, so only saved data can match. The
 * last test shows that an environment built with new Tracker(null, false) saves nothing, and that
 * an unparseable file loads as null.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state");

    /**
     * Builds a state in which everything is empty except the set of enrolled test ids.
     */
    private ExperimentState enrolled(Environment env, Long... ids) throws Exception {
        return new ExperimentState(SyncTest.state(env), Collections.<String, VariableValue>emptyMap(),
                Collections.<String, VariableValue>emptyMap(), Collections.<String, Long>emptyMap(),
                new HashSet<Long>(Arrays.asList(ids)), Collections.<String>emptySet(), Collections.<SessionPayload>emptyList());
    }

    @Test
    public void savedStoresLoadBackWithTheSameStateAndChecksum() throws Exception {
        Environment env = SyncTest.env(new Tracker());
        ConfigFile storage = new ConfigFile(file, null);
        RemoteConfigManager manager = new RemoteConfigManager(storage, env, false);
        ChecksumTracker tracker = new ChecksumTracker(storage, env);
        manager.setConfig(SyncTest.state(env));
        tracker.recordEvent(enrolled(env, 1L, 2L));
        tracker.recordRange(1L, 0L);
        // Both requestSync and stop run before the file is reopened; the equal timestamps and
        // checksum of the loaded tracker show its data was written by then.
        manager.requestSync();
        tracker.stop();

        ConfigFile reopened = new ConfigFile(file, null);
        RemoteConfigManager loadedManager = new RemoteConfigManager(reopened, env, false);
        ChecksumTracker loadedTracker = new ChecksumTracker(reopened, env);
        assertEquals(manager.getConfig().toJson().toString(), loadedManager.getConfig().toJson().toString());
        assertEquals(manager.getChecksum(), loadedManager.getChecksum());
        assertEquals(tracker.getTimestamps(), loadedTracker.getTimestamps());
        assertEquals(tracker.getChecksum(), loadedTracker.getChecksum());
        // recordRange returns false for a range already recorded, so the loaded tracker knows
        // range 0 of test 1.
        assertFalse(loadedTracker.recordRange(1L, 0L));
    }

    @Test
    public void firstSeenDatesAndRunsAreKeptPerTest() throws Exception {
        Environment env = SyncTest.env(new Tracker());
        ChecksumTracker tracker = new ChecksumTracker(new ConfigFile(file, null), env);
        tracker.recordEvent(enrolled(env, 1L));
        // Test 1's first-seen time is kept when it is enrolled again 5 ms later, and test 2 gets
        // its own entry.
        long first = tracker.getTimestamps().get(1L);
        Thread.sleep(5);
        tracker.recordEvent(enrolled(env, 1L, 2L));
        assertEquals(first, (long) tracker.getTimestamps().get(1L));
        assertEquals(2, tracker.getTimestamps().size());

        // Test 1 becomes known only once ranges are recorded for it, while test 2, enrolled but
        // without a range, stays unknown.
        assertFalse(tracker.isKnown(1L));
        assertTrue(tracker.recordRange(1L, 0L));
        // A repeated range returns false, but a new value for the same test returns true and adds
        // a second window.
        assertFalse(tracker.recordRange(1L, 0L));
        assertTrue(tracker.recordRange(1L, 1L));
        assertTrue(tracker.isKnown(1L));
        assertFalse(tracker.isKnown(2L));
        assertEquals(2, tracker.timestamps.getWindows().get(1L).size());
    }

    @Test
    public void optionalSectionIsKeptOnSaveAndGroupsLoadBack() throws Exception {
        // A file written by hand, before any ConfigFile opens it, supplies the device info that
        // SessionIdentity reads.
        FileWriter out = new FileWriter(file);
        out.write(new JSONObject().put("", new JSONObject().put("description", "phone").put("sdkVersion", "3")).toString());
        out.close();
        ConfigFile storage = new ConfigFile(file, null);
        SessionIdentity identity = new SessionIdentity(storage);
        assertEquals(new DeviceInfo("phone", "3").toJson().toString(), identity.deviceInfo.toJson().toString());

        // Saving with nothing changed writes the device info back unchanged.
        storage.save();
        assertEquals(new DeviceInfo("phone", "3").toJson().toString(),
                new ConfigFile(file, null).load().getJSONObject("").toString());

        // The groups are set directly on the field and saved to a separate file; a new LogTags on
        // a new ConfigFile reads equal groups.
        ConfigFile tags = new ConfigFile(new File(file.getParent(), "tags"), null);
        LogTags groups = new LogTags(tags);
        Map<String, Set<String>> mappings = new HashMap<String, Set<String>>();
        mappings.put("group", new HashSet<String>(Arrays.asList("a", "b")));
        groups.mappings = mappings;
        tags.save();
        assertEquals(mappings, new LogTags(new ConfigFile(new File(file.getParent(), "tags"), null)).getVariantGroups());
    }

    @Test
    public void onlyThePrimaryProcessSavesAndAnUnreadableFileLoadsAsNothing() throws Exception {
        Environment secondary = SyncTest.env(new Tracker(null, false));
        RemoteConfigManager manager = new RemoteConfigManager(new ConfigFile(file, null), secondary, false);
        manager.setConfig(SyncTest.state(secondary));
        // With this environment, requestSync never creates the file.
        manager.requestSync();
        assertFalse(file.exists());

        FileWriter out = new FileWriter(file);
        out.write("{broken");
        out.close();
        // Text that is not JSON loads as null, and a manager built on it reports a null config.
        assertNull(new ConfigFile(file, null).load());
        assertNull(new RemoteConfigManager(new ConfigFile(file, null), SyncTest.env(new Tracker()), false).getConfig());
    }
}
