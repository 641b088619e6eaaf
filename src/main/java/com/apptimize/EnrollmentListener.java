/*
 * Gets callbacks about variants that were left, with a reason, and variants that were entered.
 */
package com.apptimize;

/**
 * Told by ExperimentState.reconcile which variants were left and which were entered.
 */
interface EnrollmentListener {
    void onUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason);

    void onEnrolled(AbVariant variant);
}
