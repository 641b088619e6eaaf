package com.apptimize;

import java.util.Collections;
import java.util.List;

/** An experiment's subtree. */
public class TestConfig implements ViewMatcher {
    private final List<ViewMatcher> children;

    TestConfig(List<ViewMatcher> children) {
        this.children = Collections.unmodifiableList(children);
    }

    @Override
    public List<ViewMatcher> getChildren() {
        return children;
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
