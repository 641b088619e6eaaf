/*
 * A visitor that notes, at each variant, whether its id is in the set; matches() then gives that
 * verdict for the last variant visited. An empty set makes the filter non-exclusive.
 */
package com.apptimize;

import java.util.Set;

/** Notes whether each variant visited is one of the given (forced) ids; when there are any, they shut out the rest. */
class IdFilter extends Visitor implements InclusionRule {
    private final Set<Long> ids;
    private boolean included;

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    /** Whether the last variant visited is one of the ids. */
    @Override
    public boolean matches() {
        return included;
    }

    @Override
    public boolean isExclusive() {
        return !ids.isEmpty();
    }

    @Override
    public boolean matches(AbVariant variant) {
        included = ids.contains(variant.getId());
        // Always continues traversal; because the verdict is kept as state, matches() must be read
        // before the next variant is visited.
        return true;
    }
}
