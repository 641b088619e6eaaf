package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A group of config-tree nodes. */
public class VariantEntry implements ViewMatcher {
    private final List<ViewMatcher> children;

    VariantEntry(List<ViewMatcher> children) {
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
