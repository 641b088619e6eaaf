/*
 * Interface giving evaluation code the two condition lists of a config-tree node.
 */
package com.apptimize;

import java.util.List;

/** A config-tree node with targeting (primary) and rule (secondary) conditions. */
public interface Node {
    List<Condition> getPrimaryItems();

    List<Condition> getSecondaryItems();
}
