/*
 * Delivers one test-run event to a listener fixed at build time, passing the test info and turning
 * the boolean first-run flag into IsFirstTestRun.YES or NO.
 */
package com.apptimize;

class TestRunNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(ExperimentManager experimentManager, Apptimize.OnTestRunListener onTestRunListenerCopy, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.experimentManager = experimentManager;
        this.onTestRunListenerCopy = onTestRunListenerCopy;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        onTestRunListenerCopy.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
