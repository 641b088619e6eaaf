/*
 * An immutable, serializable triple of test, variant and cycle ids; its key joins only test and
 * variant, so records of one variant share a key whatever the cycle.
 */
package com.apptimize;

import java.io.Serializable;

/**
 * Compact enrolment record of one test (test, variant, cycle) for the uploads; variant and cycle are -1 when unknown.
 */
class EventRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long testId;
    private final long variantId;
    private final long cycle;

    EventRecord(long testId, long variantId, long cycle) {
        this.testId = testId;
        this.variantId = variantId;
        this.cycle = cycle;
    }

    String getKey() {
        // For example, test 12 and variant 7 give "12_7"; an unknown variant, -1, gives "12_-1".
        return testId + "_" + variantId;
    }

    long getTestId() {
        return testId;
    }

    long getVariantId() {
        return variantId;
    }

    long getCycle() {
        return cycle;
    }
}
