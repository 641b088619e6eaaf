/*
 * Wraps a tracked ViewTarget; applying styles refreshes the whole node, whatever the given
 * StyleState holds.
 */
package com.apptimize;

/** A tracked tree (the activity's content, or an adapter item's view) that a new set of changes reaches. */
class ItemInfo {
    final ViewTarget node;

    ItemInfo(ViewTarget node) {
        this.node = node;
    }

    void applyStyles(Dispatcher.StyleState state) {
        node.refresh();
    }
}
