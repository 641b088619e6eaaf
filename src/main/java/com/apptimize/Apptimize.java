package com.apptimize;

/**
 * The SDK's public facade. Only the members the lower layers need so far.
 */
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    // Opaque control-flow flag read by the SDK; always 0, never set.
    static int controlFlag = 0;
    static int ITERS_ENABLED = 0;

    // The kill switch (set at setup): once on, its log(...) returns true and public calls return early.
    static ApptimizeConfigCache e;

    static void logMessage(String message) {
        ApptimizeLogger.info(TAG, message);
    }

    /** Called when the server or the main process turns the SDK off for this install. */
    static void disable() {
        if (e != null) {
            e.setEnabled(true);
        }
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onTestEnrolled(ApptimizeTestInfo testInfo);

        void onTestUnenrolled(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED, EXPERIMENT_WINNER_SELECTED, EXPERIMENT_STOPPED, VARIANT_CHANGED, OTHER
    }

    public enum IsFirstTestRun {
        YES, NO
    }
}
