/*
 * The verdict takes no argument, so the node under test comes from the implementation's own state.
 */
package com.apptimize;

/** A verdict on the node being visited; a node it does not match is kept out. */
interface ExclusionRule {
    boolean matches();
}
