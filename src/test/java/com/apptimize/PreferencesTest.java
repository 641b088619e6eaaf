/*
 * Checks ContextProvider's preference store on a new singleton for each test: reads before any
 * write return the caller's defaults, put methods and a PreferencesEditor callback change the
 * values, and clear brings the defaults back. freshPreferences nulls the static instance by
 * reflection before initialize, so every test starts the way a new process would. The second test
 * puts storage into a state where reads fall back to defaults, then calls freshPreferences again
 * on its way out.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private Context context;
    private ContextProvider prefs;

    /** A fresh ContextProvider, as a new process starts with. */
    static ContextProvider freshPreferences() throws Exception {
        // Setting the private static field to null before initialize makes getInstance return the
        // instance built here, not one that a previous test left behind.
        Field instance = ContextProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContextProvider.initialize(null);
        return ContextProvider.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = freshPreferences();
    }

    private void readWriteClear() {
        assertTrue(prefs.getBoolean(context, "b", true));
        assertEquals(7L, prefs.getLong(context, "l", 7L));
        assertNull(prefs.getString(context, "s", null));
        prefs.putBoolean(context, "b", false);
        prefs.putLong(context, "l", 42L);
        prefs.putString(context, "s", "x");
        // The editor reads s through settings while it writes s2, so the assert on xy shows that
        // the earlier putString is already visible inside edit.
        prefs.edit(context, new PreferencesEditor() {
            @Override
            public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
                editor.putString("s2", settings.getString("s", null) + "y");
            }
        });
        assertFalse(prefs.getBoolean(context, "b", true));
        assertEquals(42L, prefs.getLong(context, "l", 7L));
        assertEquals("x", prefs.getString(context, "s", null));
        assertEquals("xy", prefs.getString(context, "s2", null));

        // After clear, b is back to its default true and s2 is gone, so clear removes entries
        // written by the put methods and by edit alike.
        prefs.clear(context);
        assertTrue(prefs.getBoolean(context, "b", true));
        assertNull(prefs.getString(context, "s2", null));
    }

    @Test
    public void getPutEditClearInOneProcess() {
        readWriteClear();
    }

    @Test
    public void aReadWhoseStorageCannotBeLockedGivesTheDefault() throws Exception {
        // the lock file's name is blank: it is the files folder itself, which no stream opens
        prefs.initStorage(context);
        try {
            assertTrue(prefs.getBoolean(context, "b", true));
            assertEquals(7L, prefs.getLong(context, "l", 7L));
        } finally {
            freshPreferences(); // the other tests' preferences open as before
        }
    }
}
