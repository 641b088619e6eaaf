/*
 * Lets an object supply its own label in trace output.
 */
package com.apptimize;

/** An object that gives its own label in a trace. */
interface Describable {
    String describe();
}
