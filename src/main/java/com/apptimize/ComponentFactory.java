/*
 * Builds the tracked-node tree of a view hierarchy. For each view, createNode picks a node type by
 * how the view's parent places it. Every node gets the shared property reader and the Dispatcher's
 * tracker and event sink through this factory. Adapter items met along the way are recorded in the
 * Dispatcher's item lookup.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/** Makes the tracked node of each view, with what the nodes share (property reader, tracker, event sink). */
class ComponentFactory {
    static int mode = 0;
    private final Dispatcher owner;
    private final PropertyReader propertyReader = new PropertyReader();

    ComponentFactory(Dispatcher owner) {
        this.owner = owner;
    }

    PropertyReader getPropertyReader() {
        return propertyReader;
    }

    ActivityTracker getActivityTracker() {
        return owner.tracker;
    }

    EventSink getEventSink() {
        return owner.eventSink;
    }

    /**
     * Only a null view is refused.
     */
    boolean shouldTrack(View view) {
        return view != null;
    }

    /**
     * An adapter's item view is tracked by its item position; a container of the app's own that lays its children
     * out with its own LayoutParams by the position those carry; any other view by its index in its parent.
     * The node and its subtree are resolved at once.
     */
    ViewTarget createNode(View view, TrackableNode parent, int index) {
        ViewTarget node;
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // Adapter children are counted from the first visible row: with row 10 first visible
            // and child index 2, the item position is 12.
            int position = list.getFirstVisiblePosition() + index;
            node = new ViewTargetItem(view, parent, position, this);
            // A position at or past the adapter's count gets no item, so nothing is recorded for
            // it.
            Object item = position < list.getCount() ? list.getItemAtPosition(position) : null;
            if (item != null) {
                // Only items the adapter actually returns are recorded, keyed by the item object.
                owner.itemLookup.items.put(item, new ItemInfo(node));
            }
        } else if (hasOwnLayoutParams(view)) {
            node = new ViewTreeScanner(view, parent, index, this);
        } else {
            node = new ViewTarget(view, parent, index, this);
        }
        node.rebuild();
        return node;
    }

    private static boolean hasOwnLayoutParams(View view) {
        // Leaf views, empty groups and framework containers never qualify. Only the first child is
        // checked: a custom container whose first child carries a LayoutParams class nested in
        // that container's class passes.
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0
                || view.getClass().getName().startsWith("android.")) {
            return false;
        }
        return ((ViewGroup) view).getChildAt(0).getLayoutParams().getClass().getEnclosingClass() == view.getClass();
    }
}
