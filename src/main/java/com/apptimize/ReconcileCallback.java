/*
 * EnrollmentListener that passes each enrolment, and each unenrolment with its reason, unchanged
 * to the ExperimentManager's notify methods.
 */
package com.apptimize;

/**
 * Forwards the enrolment changes found by ExperimentState.reconcile to the ExperimentManager's listener.
 */
class ReconcileCallback implements EnrollmentListener {
    final ExperimentManager experimentManager;

    ReconcileCallback(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason) {
        experimentManager.unenrollNotify(variant, reason);
    }

    @Override
    public void onEnrolled(AbVariant variant) {
        experimentManager.enrollNotify(variant);
    }
}
