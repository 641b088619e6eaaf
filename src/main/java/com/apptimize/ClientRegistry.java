/*
 * Registers with the application context for memory callbacks and keeps a list of uploaders; when
 * the trim level shows that the UI is hidden or memory is tighter, it calls flushUploads on each
 * uploader.
 */
package com.apptimize;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Writes the registered uploaders' buffered entries to the database when the app's UI goes to the background. */
class ClientRegistry implements ComponentCallbacks2 {
    static final String TAG = ClientRegistry.class.getSimpleName();
    /**
     * Copy-on-write, so register may run while onTrimMemory is iterating.
     */
    private final List<EventUploader> uploaders = new CopyOnWriteArrayList<EventUploader>();

    ClientRegistry(Context context) {
        context.getApplicationContext().registerComponentCallbacks(this);
    }

    void register(EventUploader uploader) {
        uploaders.add(uploader);
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels at or above UI_HIDDEN, such as BACKGROUND or COMPLETE, trigger a flush; the
        // running-low levels are lower and do not.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            for (EventUploader uploader : uploaders) {
                uploader.flushUploads();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
