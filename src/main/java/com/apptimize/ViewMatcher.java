package com.apptimize;

import java.util.List;

/**
 * Interface to match a view hierarchy.
 */
public interface ViewMatcher {

    /**
     * Get all child view matchers.
     */
    List<ViewMatcher> getChildren();

    /**
     * Check if matcher matches an instance of a view.
     */
    boolean matches(EventFilter viewInfo);

}
