/*
 * Abstract predicate applied to a ViewMatcher node.
 */
package com.apptimize;

/** A test on a config-tree node through the filters it holds. */
public abstract class NodeCondition {
    public abstract boolean matches(ViewMatcher node);
}
