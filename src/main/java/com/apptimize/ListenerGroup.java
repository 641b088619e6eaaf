/*
 * An immutable cursor over a list. of copies its input, so later changes to that list are not
 * seen. first reads the item at the cursor, and rest returns a new group one step further on that
 * shares the same list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of listeners, walked one at a time by chained asynchronous tasks.
 */
final class ListenerGroup<T> {
    private final List<T> items;
    private final int index;

    private ListenerGroup(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    static <T> ListenerGroup<T> of(List<T> items) {
        return new ListenerGroup<T>(Collections.unmodifiableList(new ArrayList<T>(items)), 0);
    }

    boolean isEmpty() {
        // For example, a group of two items is empty after two rest calls; first on an empty group
        // throws IndexOutOfBoundsException.
        return index >= items.size();
    }

    T first() {
        return items.get(index);
    }

    ListenerGroup<T> rest() {
        return new ListenerGroup<T>(items, index + 1);
    }
}
