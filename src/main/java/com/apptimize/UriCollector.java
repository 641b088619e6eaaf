/*
 * Gathers URIs without duplicates while keeping first-seen order, for one pass at a time. reset
 * empties the collection between passes, add ignores a URI already present by equals, and getUris
 * hands out a snapshot.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The image URIs that a config's payload items need, in the order first seen. */
class UriCollector {
    private final List<URI> uris = new ArrayList<URI>();

    void reset() {
        uris.clear();
    }

    void add(URI uri) {
        // contains is a linear scan, so adding n URIs costs on the order of n squared comparisons.
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    List<URI> getUris() {
        // Returns a copy, so callers may change the list, and a later reset does not empty a list
        // they already hold.
        return new ArrayList<URI>(uris);
    }
}
