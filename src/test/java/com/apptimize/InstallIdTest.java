/*
 * Checks that the stored install identifier and the first-launch and version-changed flags behave
 * correctly across simulated process restarts. Each test starts through restart(), which resets
 * the preferences helper and clears the flags AppDeviceUtils caches statically. Each later query
 * then reads stored state as a new process would. The identifier must be a UUID that later reads
 * keep returning, and both launch flags are true only on the first start after install or after
 * the package's versionName changes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallIdTest {
    private Context context;

    /** What a new process of the app starts with: no cached launch state. */
    private void restart() throws Exception {
        // The assertions after each restart() show that the stored identifier and launch records
        // survive this call, so it is not a wipe of stored data.
        PreferencesTest.freshPreferences();
        // The two flags are cached in static fields, so clearing preferences alone would not look
        // like a new process; nulling them makes the next isFirstLaunch or isVersionChanged
        // recompute from stored state.
        for (String name : new String[]{"firstLaunch", "versionChanged"}) {
            Field field = AppDeviceUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
    }

    @Test
    public void installIdIsCreatedOnceAndKept() throws Exception {
        String id = AppDeviceUtils.getStoredIdentifier(context, null);
        // UUID.fromString throws on anything that is not in UUID form, so this line is the format
        // check on the new identifier.
        UUID.fromString(id);
        assertEquals(id, InstallId.get());
        assertEquals(id, AppDeviceUtils.getStoredIdentifier(context, null));
        restart();
        assertEquals(id, AppDeviceUtils.getStoredIdentifier(context, null));
    }

    @Test
    public void firstLaunchThenSameVersionThenUpdate() throws Exception {
        assertTrue(AppDeviceUtils.isFirstLaunch(context, null));
        assertTrue(AppDeviceUtils.isVersionChanged(context, null));
        restart();
        assertFalse(AppDeviceUtils.isVersionChanged(context, null));
        assertFalse(AppDeviceUtils.isFirstLaunch(context, null));
        // Changing the shadowed package's versionName stands for an app update: the next start
        // reports a changed version but no first launch, and the start after that is steady again.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .versionName = "2.0";
        restart();
        assertFalse(AppDeviceUtils.isFirstLaunch(context, null));
        assertTrue(AppDeviceUtils.isVersionChanged(context, null));
        restart();
        assertFalse(AppDeviceUtils.isVersionChanged(context, null));
    }
}
