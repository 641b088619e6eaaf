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
    private final Long testId;
    private final Date testStartedDate;
    private final Date firstViewedDate;
    private final boolean participated;
    private final long variantId;
    private final int cycle;
    private final Integer participationCycle;
    private final String customerUserId;
    private final String apiKey;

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

    public long getExperimentId() {
        return experimentId;
    }

    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantKey() {
        return variantKey;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public long getEnrolledVariantId() {
        return variantId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    /** When this device first ran the test, or null. */
    public Date getFirstViewedDate() {
        return firstViewedDate;
    }

    public boolean userHasParticipated() {
        return participated;
    }

    public int getCycle() {
        return cycle;
    }

    /** The cycle in which the user last took part in this variant (0 if never). */
    public Integer getParticipationCycle() {
        return participationCycle;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
