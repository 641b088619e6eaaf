/*
 * A group node for an ignore rule; matches passes itself to the filter so that the IgnoreRule
 * overload runs.
 */
package com.apptimize;

import java.util.List;

/** An ignore rule's subtree in the config tree. */
public class IgnoreRule extends GroupNode {
    IgnoreRule(List<ViewMatcher> children) {
        super(children);
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
