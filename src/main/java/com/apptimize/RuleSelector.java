/*
 * A visitor that notes selected variants in a tracker while letting every variant pass.
 */
package com.apptimize;

/** Records in a VariantTracker each variant the user's buckets select (forced variants are not selected). */
class RuleSelector extends Visitor {
    private final VariantTracker tracker;
    private TargetFilter targetFilter;

    RuleSelector(VariantTracker tracker) {
        this.tracker = tracker;
    }

    void setTargetFilter(TargetFilter targetFilter) {
        this.targetFilter = targetFilter;
    }

    @Override
    public boolean visit(AbVariant variant) {
        // Forced variants are skipped, so only naturally selected ones are recorded; the answer is
        // true either way.
        if (!targetFilter.isForced()) {
            tracker.record(variant);
        }
        return true;
    }
}
