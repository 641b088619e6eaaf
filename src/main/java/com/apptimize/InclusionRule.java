/*
 * Two queries on the visited node: whether it is let in, and whether it shuts out all others.
 */
package com.apptimize;

/** A verdict on the node being visited that lets it in; exclusive when it shuts out every node it does not let in. */
interface InclusionRule {
    boolean matches();

    boolean isExclusive();
}
