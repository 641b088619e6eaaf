package com.apptimize;

import java.util.Collections;
import java.util.List;

/** An ignore rule's subtree in the config tree. */
public class IgnoreRule implements ViewMatcher {
    private final List<ViewMatcher> children;

    IgnoreRule(List<ViewMatcher> children) {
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
