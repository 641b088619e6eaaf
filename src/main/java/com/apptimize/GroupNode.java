/*
 * Holds the child list behind an unmodifiable view; each subclass implements matches(EventFilter)
 * so that the filter's overload for that subclass runs.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A config-tree node with children; each kind accepts the EventFilter overload of its own type. */
abstract class GroupNode implements ViewMatcher {
    private final List<ViewMatcher> children;

    GroupNode(List<ViewMatcher> children) {
        // The constructor only wraps and does not copy, so edits made through the caller's list
        // still show here.
        this.children = Collections.unmodifiableList(children);
    }

    @Override
    public List<ViewMatcher> getChildren() {
        return children;
    }
}
