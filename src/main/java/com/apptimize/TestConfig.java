/*
 * A GroupNode of view matchers; matches passes the node itself to the filter's TestConfig
 * overload.
 */
package com.apptimize;

import java.util.List;

/** An experiment's subtree. */
public class TestConfig extends GroupNode {
    TestConfig(List<ViewMatcher> children) {
        super(children);
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
