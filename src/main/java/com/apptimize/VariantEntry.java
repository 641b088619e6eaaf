/*
 * A grouping node in the config tree; its matches lets the filter choose how to handle it by
 * overload.
 */
package com.apptimize;

import java.util.List;

/** A group of config-tree nodes. */
public class VariantEntry extends GroupNode {
    VariantEntry(List<ViewMatcher> children) {
        super(children);
    }

    @Override
    public boolean matches(EventFilter filter) {
        // Passes this as a VariantEntry, so the filter's overload for this kind of node is chosen.
        return filter.matches(this);
    }
}
