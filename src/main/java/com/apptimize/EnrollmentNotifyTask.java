/*
 * Wraps an ApptimizeTestInfo so that the app's enrollment listener can be called later as a
 * BaseTask.
 */
package com.apptimize;

class EnrollmentNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrollmentNotifyTask(ExperimentManager experimentManager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // Runs the listener on whatever thread runs this task.
        listener.onTestEnrolled(testInfo);
    }
}
