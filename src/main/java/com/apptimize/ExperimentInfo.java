/*
 * An immutable snapshot that copies a variant's test name, test id, variant name and variant id at
 * construction and keeps no reference to the variant.
 */
package com.apptimize;

/**
 * A test and the variant the user is enrolled in, as listed by ExperimentManager.getExperimentList().
 */
class ExperimentInfo {
    private final String testName;
    private final long testId;
    private final String variantName;
    private final long variantId;

    ExperimentInfo(AbVariant variant) {
        this.testName = variant.getTestName();
        this.testId = variant.getExperimentId();
        this.variantName = variant.getVariantName();
        this.variantId = variant.getVariantId();
    }
}
