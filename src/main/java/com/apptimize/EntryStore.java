/*
 * Chooses whether an upload entry is written at once or batched.
 */
package com.apptimize;

/** How an upload entry is stored: IMMEDIATE writes it to the database now, BATCHED a moment later with others. */
enum EntryStore {
    IMMEDIATE, BATCHED
}
