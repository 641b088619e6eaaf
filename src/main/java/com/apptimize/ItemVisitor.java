/*
 * A callback given the bound item and the position it was bound at.
 */
package com.apptimize;

/** Told when an adapter binds one of its items to a view. */
interface ItemVisitor {
    void onItemChanged(Object item, int index);
}
