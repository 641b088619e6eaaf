/*
 * A one-method callback; implementations get each fired event by its name alone.
 */
package com.apptimize;

/** Takes the events that the visual changes and their rules fire. */
interface EventSink {
    void trigger(String eventName);
}
