/*
 * Records the last variant seen in each test during one evaluation. record overwrites by test id,
 * so a second variant of the same test replaces the first. getResults returns the live map, not a
 * copy.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The variant selected for the user in each test (test id to variant id) by one evaluation of the store. */
class VariantTracker {
    private final Map<Long, Long> results = new HashMap<Long, Long>();

    static VariantTracker create() {
        return new VariantTracker();
    }

    void record(AbVariant variant) {
        results.put(variant.getExperimentId(), variant.getId());
    }

    Map<Long, Long> getResults() {
        return results;
    }
}
