/*
 * An immutable value for one enrolment; unlike EventRecord, its cycle is an int and it also
 * carries the enrolment time, in whatever unit the caller passes.
 */
package com.apptimize;

/**
 * The user's enrolment in one test: the variant, its cycle and when the enrolment began.
 */
class ExperimentRecord {
    private final long testId;
    private final long variantId;
    private final int cycle;
    private final long enrolledAt;

    ExperimentRecord(long testId, long variantId, int cycle, long enrolledAt) {
        this.testId = testId;
        this.variantId = variantId;
        this.cycle = cycle;
        this.enrolledAt = enrolledAt;
    }

    long getTestId() {
        return testId;
    }

    long getVariantId() {
        return variantId;
    }

    int getCycle() {
        return cycle;
    }

    long getEnrolledAt() {
        return enrolledAt;
    }
}
