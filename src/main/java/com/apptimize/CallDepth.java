/*
 * Wraps one int so that a depth can be changed in place; it starts at zero.
 */
package com.apptimize;

/** Mutable per-thread call depth of ThreadCounter. */
class CallDepth {
    int value = 0;
}
