/*
 * Finds the running Application through reflection on android.app.ActivityThread, makes sure the
 * shared Environment exists, and then calls Apptimize.setup with the stored app key. If there is
 * no application or no stored key, it logs and stops without setting up.
 */
package com.apptimize;

import android.content.Context;

/** The start task: sets the SDK up in the running app's Application with the app key stored at its last setup. */
final class StartTask extends BaseTask {
    static final String TAG = StartTask.class.getSimpleName();
    final QueueStartTask owner;

    StartTask(QueueStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context app;
        try {
            // currentApplication is static, hence the null receiver; any reflective failure lands
            // in the catch below.
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            ApptimizeLogger.error(TAG, "No running application to start in", ex);
            return;
        }
        if (app == null) {
            ApptimizeLogger.warning(TAG, "No running application to start in");
            return;
        }
        // The environment is built first because ContextProvider.initialize is handed it on the
        // next line.
        if (Apptimize.env == null) {
            Apptimize.env = new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker());
        }
        ContextProvider.initialize(Apptimize.env);
        String appKey = AppDeviceUtils.getStoredAppKey(app);
        if (appKey == null) {
            ApptimizeLogger.warning(TAG, "No app key stored: the app has never called setup");
            return;
        }
        Apptimize.setup(app, appKey);
    }
}
