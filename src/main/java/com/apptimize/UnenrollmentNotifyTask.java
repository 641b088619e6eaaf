/*
 * Delivers one unenrollment callback as a task. The listener, test info and reason are captured
 * when the task is built, and each run hands exactly those to onTestUnenrolled on whatever thread
 * runs the task.
 */
package com.apptimize;

class UnenrollmentNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifyTask(ExperimentManager experimentManager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onTestUnenrolled(testInfo, reason);
    }
}
