/*
 * A contract for nodes of a view tree. Each node gives its result, path keys and JSON form,
 * refreshes itself, and walks its subtree to refresh or to collect nodes into a caller's set.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of the tracked view tree: the changes that reach it and the path that picks it out. */
interface TrackableNode {
    VersionTracker getResult();

    /** A fresh list, which the caller may extend. */
    List<ViewKey> getPathKeys();

    void refresh();

    JSONObject toJson() throws JSONException;

    void refreshTree(boolean force, Set<TrackableNode> visibleNodes);

    void collectNodes(Set<TrackableNode> nodes);
}
