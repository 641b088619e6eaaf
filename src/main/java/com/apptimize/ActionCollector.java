/*
 * Records the experiment id of each variant acted on. As a Visitor, matches then rejects any
 * variant that shares a recorded id, so at most one variant per test passes.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the tests acted on (enrolled) and lets through no other variant of them: one variant per test. */
class ActionCollector extends Visitor {
    private final Set<Long> tests = new HashSet<Long>();

    void add(AbVariant variant) {
        tests.add(variant.getExperimentId());
    }

    @Override
    public boolean matches(AbVariant variant) {
        return !tests.contains(variant.getExperimentId());
    }
}
