/*
 * Sorts stores by descending weight: with weights 3 and 1, the store weighing 3 comes first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/** Orders the stores of a VersionTracker most specific (highest weight) first. */
class ScoreComparator implements Comparator<VersionedItemStore> {
    private final Map<VersionedItemStore, Integer> weights;

    ScoreComparator(VersionTracker tracker, Map<VersionedItemStore, Integer> weights) {
        this.weights = weights;
    }

    @Override
    public int compare(VersionedItemStore a, VersionedItemStore b) {
        // Both stores must be keys of weights; a missing one gives null and compareTo throws.
        return weights.get(b).compareTo(weights.get(a));
    }
}
