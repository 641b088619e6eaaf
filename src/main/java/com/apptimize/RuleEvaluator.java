/*
 * A visitor whose answers gate what later visitors see; its filters are set before a visit and
 * consulted on every call.
 */
package com.apptimize;

import java.util.Set;

/**
 * Decides, for the visitors after it, which variants and flags reached the user gets: when variants are forced, the
 * forced ones (and all their flags); else those whose targeting and rules hold, outside the excluded tests.
 */
class RuleEvaluator extends Visitor {
    private final Set<String> excludedKeys;
    private MatchFilter matchFilter;
    private IdFilter idFilter;
    private TargetFilter targetFilter;

    /** excludedKeys: names of tests the user is kept out of, null for none. */
    RuleEvaluator(Set<String> excludedKeys) {
        this.excludedKeys = excludedKeys;
    }

    void setMatchFilter(MatchFilter matchFilter) {
        this.matchFilter = matchFilter;
    }

    void setIdFilter(IdFilter idFilter) {
        this.idFilter = idFilter;
    }

    void setTargetFilter(TargetFilter targetFilter) {
        this.targetFilter = targetFilter;
    }

    @Override
    public boolean visit(AbVariant variant) {
        // targetFilter and matchFilter must be set before any visit, and idFilter too once
        // variants are forced.
        if (targetFilter.isForced()) {
            return idFilter.matches();
        }
        // Example: a matching variant whose key is in excludedKeys is refused; with a null set
        // nothing is excluded.
        return matchFilter.matches() && (excludedKeys == null || !excludedKeys.contains(variant.getKey()));
    }

    @Override
    public boolean visitFlags(Flags flags) {
        // Forced mode lets every flag through whatever matchFilter says.
        return targetFilter.isForced() || matchFilter.matches();
    }
}
