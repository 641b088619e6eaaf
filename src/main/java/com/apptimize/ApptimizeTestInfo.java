/*
 * Carries an immutable snapshot of one enrolment, filled by the package-private constructor and
 * read through the public getters.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the app's listeners are told of a test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long experimentId;
    private final String variantKey;
    private final String variantName;
    /**
     * testId is boxed and may be null, unlike the primitive experimentId and variantId.
     */
    private final Long testId;
    private final Date testStartedDate;
    private final Date firstViewedDate;
    private final boolean participated;
    private final long variantId;
    private final int cycle;
    /**
     * Boxed, so it may be null, while cycle, a primitive, always holds a number.
     */
    private final Integer participationCycle;
    private final String customerUserId;
    private final String apiKey;

    /**
     * Stores every argument as given, so a caller that later changes a passed Date changes this
     * snapshot too.
     */
    ApptimizeTestInfo(String testName, long experimentId, String variantKey, String variantName, Long testId,
                      Date testStartedDate, Date firstViewedDate, boolean participated, long variantId, int cycle,
                      Integer participationCycle, String customerUserId, String apiKey) {
        this.testName = testName;
        this.experimentId = experimentId;
        this.variantKey = variantKey;
        this.variantName = variantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.firstViewedDate = firstViewedDate;
        this.participated = participated;
        this.variantId = variantId;
        this.cycle = cycle;
        this.participationCycle = participationCycle;
        this.customerUserId = customerUserId;
        this.apiKey = apiKey;
    }

    public String getTestName() {
        return testName;
    }

    /**
     * Returns the variant's name, not variantKey; the two are kept apart.
     */
    public String getEnrolledVariantName() {
        return variantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }
}
